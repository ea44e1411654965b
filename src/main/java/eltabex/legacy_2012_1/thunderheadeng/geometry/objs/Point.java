/*
 * A 2012.1 point at loc that delegates its queries to a current Point built from loc on every
 * call. Optimize shares loc through the optimizer, and transform maps loc through the matrix.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IPointOptimizer;

/** A point of 2012.1 geometry. */
public class Point extends APrimitive
{
	static final long serialVersionUID = 1L;

	public final Point3d loc;

	public Point(Point3d loc)
	{
		this.loc = loc;
	}

	@Override
	protected thunderheadeng.geometry.objs.Point current()
	{
		return new thunderheadeng.geometry.objs.Point(loc);
	}

	@Override
	public Point optimize(IPointOptimizer optimizer)
	{
		Point3d p = optimizer.getExisting(loc);
		// An identity match means loc is already the shared instance, so this point is kept.
		return p == loc ? this : new Point(p);
	}

	@Override
	public Point transform(Matrix4d xform)
	{
		return new Point(Util3D.xform(xform, loc));
	}
}
