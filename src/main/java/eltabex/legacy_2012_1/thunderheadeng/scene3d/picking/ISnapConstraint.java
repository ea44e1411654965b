package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Matrix4d;

/** A constraint on snapped points that 2012.1 geometry can move with itself. */
public interface ISnapConstraint extends thunderheadeng.scene3d.picking.ISnapConstraint
{
	/** @return this constraint moved by the matrix */
	ISnapConstraint transform(Matrix4d xform);
}
