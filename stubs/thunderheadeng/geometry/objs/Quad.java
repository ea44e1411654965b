/* Stand-in for the thunderheadeng geometry kernel: a four-sided polygon. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** The quadrilateral p1, p2, p3, p4, counter-clockwise about its normal. */
public class Quad extends APolygon
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2, p3, p4;

	public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4)
	{
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.p4 = p4;
	}

	@Override
	public int getNumLoops()
	{
		return 1;
	}

	@Override
	public int getNumPoints(int loop)
	{
		return 4;
	}

	@Override
	public Point3d getPoint(int loop, int index)
	{
		return index == 0 ? p1 : index == 1 ? p2 : index == 2 ? p3 : p4;
	}

	@Override
	public IPolygon transform(TransformInfo xform, int hints)
	{
		if (xform.isIdentity())
			return this;
		Point3d[] p = transformLoops(loops(), xform.getMatrix())[0];
		return new Quad(p[0], p[1], p[2], p[3]);
	}
}
