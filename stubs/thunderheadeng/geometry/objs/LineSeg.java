/* Stand-in for the thunderheadeng geometry kernel: a line segment primitive. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** The segment from p1 (t = 0) to p2 (t = 1). */
public class LineSeg extends ALinearCurve
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1;
	public final Point3d p2;

	public LineSeg(Point3d p1, Point3d p2)
	{
		this.p1 = p1;
		this.p2 = p2;
	}

	@Override
	public int getNumVerts()
	{
		return 2;
	}

	@Override
	public Point3d getVert(int ix)
	{
		return ix == 0 ? p1 : p2;
	}

	@Override
	public boolean isClosed()
	{
		return false;
	}

	@Override
	public LineSeg optimize(IPointOptimizer optimizer)
	{
		Point3d a = optimizer.getExisting(p1), b = optimizer.getExisting(p2);
		return a == p1 && b == p2 ? this : new LineSeg(a, b);
	}

	@Override
	public LineSeg transform(TransformInfo xform, int hints)
	{
		if (xform.isIdentity())
			return this;
		return new LineSeg(Util3D.xform(xform.getMatrix(), p1), Util3D.xform(xform.getMatrix(), p2));
	}
}
