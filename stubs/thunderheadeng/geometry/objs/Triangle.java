/* Stand-in for the thunderheadeng geometry kernel: a triangle. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** The triangle p1, p2, p3, counter-clockwise about its normal. */
public class Triangle extends APolygon
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2, p3;

	public Triangle(Point3d p1, Point3d p2, Point3d p3)
	{
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}

	@Override
	public int getNumLoops()
	{
		return 1;
	}

	@Override
	public int getNumPoints(int loop)
	{
		return 3;
	}

	@Override
	public Point3d getPoint(int loop, int index)
	{
		return index == 0 ? p1 : index == 1 ? p2 : p3;
	}

	@Override
	public IPolygon transform(TransformInfo xform, int hints)
	{
		if (xform.isIdentity())
			return this;
		Point3d[] p = transformLoops(loops(), xform.getMatrix())[0];
		return new Triangle(p[0], p[1], p[2]);
	}

	@Override
	public Triangle optimize(IPointOptimizer o)
	{
		Point3d a = o.getExisting(p1), b = o.getExisting(p2), c = o.getExisting(p3);
		return a == p1 && b == p2 && c == p3 ? this : new Triangle(a, b, c);
	}

	@Override
	public Mesh triangulate(double error)
	{
		return new Mesh(new Point3d[] { p1, p2, p3 }, new int[] { 0, 1, 2 }, (byte) 2);
	}
}
