package eltabex.legacy_2012_1.domain;

import thunderheadeng.geometry.objs.IGeom;

/** An object of a 2012.1 model that has a place in the model's geometry. */
public interface IPyroGeomSrc extends IPyroObject
{
	IGeom getGeom();
}
