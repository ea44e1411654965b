package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;

/**
 * An object of a 2012.1 model that has a place in the model's geometry: the current geometry, or
 * the 2012.1 geometry of the records that still carry it (vents).
 */
public interface IPyroGeomSrc extends IPyroObject
{
	Serializable getGeom();

	/** @return the bounds of the geometry */
	default AABox getBounds()
	{
		Serializable g = getGeom();
		// Any geometry that is not a current IGeom is cast to the 2012.1 IGeom. Any other type
		// throws ClassCastException.
		return g instanceof IGeom ? ((IGeom) g).getBoundingBox(new AABox())
			: ((eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom) g).getBoundingBox(new AABox());
	}
}
