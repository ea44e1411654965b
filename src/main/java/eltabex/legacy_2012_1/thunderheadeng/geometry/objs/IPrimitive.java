package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;

/** A single face, curve or point of 2012.1 geometry. */
public interface IPrimitive extends IGeom
{
	/**
	 * This primitive moved by xform, and still a primitive.
	 */
	IPrimitive transform(Matrix4d xform);
}
