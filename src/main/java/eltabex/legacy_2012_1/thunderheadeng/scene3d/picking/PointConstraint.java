/*
 * A snap constraint that pins every snapped point to one fixed point p. constrain ignores its
 * argument and returns p, and transform yields a new constraint at the mapped point.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;

/** Keeps snapped points at one point. */
public class PointConstraint implements ISnapConstraint
{
	public final Point3d p;

	public PointConstraint(Point3d p)
	{
		// p is copied, so later changes to the caller's point do not move the constraint.
		this.p = new Point3d(p);
	}

	@Override
	public Point3d constrain(Point3d q)
	{
		// A fresh copy is returned each time, so a caller changing the result cannot move p.
		return new Point3d(p);
	}

	@Override
	public PointConstraint transform(Matrix4d xform)
	{
		return new PointConstraint(Util3D.xform(xform, p));
	}
}
