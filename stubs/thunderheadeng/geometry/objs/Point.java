/* Stand-in for the thunderheadeng geometry kernel: a point primitive. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** A point. */
public class Point extends APrimitive
{
	private static final long serialVersionUID = 1L;

	public final Point3d loc;

	public Point(Point3d loc)
	{
		this.loc = loc;
	}

	@Override
	protected int primType()
	{
		return POINTS;
	}

	@Override
	protected Point3d[] points()
	{
		return new Point3d[] { loc };
	}

	@Override
	public Point optimize(IPointOptimizer optimizer)
	{
		Point3d p = optimizer.getExisting(loc);
		return p == loc ? this : new Point(p);
	}

	@Override
	public Point transform(TransformInfo xform, int hints)
	{
		return xform.isIdentity() ? this : new Point(Util3D.xform(xform.getMatrix(), loc));
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object tag, Point3d p1, Point3d p2,
		Vector3d dir, ITest<AABox> test)
	{
		if (filter.acceptGeomType(tag, GeomType.VERTEX) && near(test, loc))
			collector.addNonFace(tag, loc, GeomType.VERTEX);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Point && ((Point) o).loc.equals(loc);
	}

	@Override
	public int hashCode()
	{
		return loc.hashCode();
	}
}
