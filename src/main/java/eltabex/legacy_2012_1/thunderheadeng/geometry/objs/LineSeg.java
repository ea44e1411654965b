/*
 * A 2012.1 line segment between p1 and p2. It delegates its geometry queries to a current LineSeg
 * that is built from the same points on every call. Optimize swaps in the optimizer's shared
 * points, and transform maps both ends through the matrix; both return a new segment when anything
 * changes.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IPointOptimizer;

/** A line segment of 2012.1 geometry. */
public class LineSeg extends APrimitive
{
	static final long serialVersionUID = 1L;

	public final Point3d p1;
	public final Point3d p2;

	public LineSeg(Point3d p1, Point3d p2)
	{
		this.p1 = p1;
		this.p2 = p2;
	}

	@Override
	protected thunderheadeng.geometry.objs.LineSeg current()
	{
		return new thunderheadeng.geometry.objs.LineSeg(p1, p2);
	}

	/** @return p1 + t (p2 - p1) */
	public Point3d evaluate(double t)
	{
		// For example, with p1 = (0,0,0), p2 = (2,0,0) and t = 0.5, the result is (1,0,0).
		return current().evaluate(t);
	}

	@Override
	public LineSeg optimize(IPointOptimizer optimizer)
	{
		Point3d q1 = optimizer.getExisting(p1), q2 = optimizer.getExisting(p2);
		// Points are compared by identity, so this segment is kept only when the optimizer hands
		// back both original instances.
		return q1 == p1 && q2 == p2 ? this : new LineSeg(q1, q2);
	}

	@Override
	public LineSeg transform(Matrix4d xform)
	{
		return new LineSeg(Util3D.xform(xform, p1), Util3D.xform(xform, p2));
	}
}
