package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

/** 2012.1 geometry that stands for another (its base), changed in some way. */
public interface IProxyGeom extends IGeom
{
	/**
	 * The geometry this one stands for, before its change.
	 */
	IGeom getBase();
}
