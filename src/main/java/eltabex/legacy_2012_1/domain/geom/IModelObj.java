package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;

/** An object of the 2012.1 model's geometry tree, placed by 2012.1 geometry. */
public interface IModelObj
{
	/**
	 * This is the 2012.1 geometry interface, not the one the other geometric records in this
	 * package use.
	 */
	IGeom getGeom();
}
