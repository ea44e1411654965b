/*
 * A line snap constraint that can move with its 2012.1 geometry. transform builds a new constraint
 * from the base class's point and direction, each mapped through the matrix.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

/** Keeps snapped points on a line. */
public class LineConstraint extends thunderheadeng.scene3d.picking.LineConstraint implements ISnapConstraint
{
	public LineConstraint(Point3d p, Vector3d dir)
	{
		super(p, dir);
	}

	@Override
	public LineConstraint transform(Matrix4d xform)
	{
		return new LineConstraint(Util3D.xform(xform, p), Util3D.xform(xform, dir));
	}
}
