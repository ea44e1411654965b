package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

/** A face primitive of 2012.1 geometry. */
public interface IFace extends IPrimitive
{
}
