/*
 * A plane snap constraint that can move with its 2012.1 geometry. transform builds a new
 * constraint on the base class's plane transformed by the matrix.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.Plane3d;

/** Keeps snapped points on a plane. */
public class PlanarConstraint extends thunderheadeng.scene3d.picking.PlanarConstraint implements ISnapConstraint
{
	public PlanarConstraint(Plane3d plane)
	{
		super(plane);
	}

	@Override
	public PlanarConstraint transform(Matrix4d xform)
	{
		return new PlanarConstraint(plane.transformBy(xform));
	}
}
