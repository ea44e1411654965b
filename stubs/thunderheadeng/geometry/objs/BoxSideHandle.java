/* Stand-in for the thunderheadeng geometry kernel: a handle that drags one side of an axis-aligned box. */
package thunderheadeng.geometry.objs;

import java.util.function.BiFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.util.Pair;

/** Drags side s (0 min x, 1 max x, 2 min y, ... 5 max z) of the box min-max; build makes the geometry from new corners. */
class BoxSideHandle implements IHandle
{
	private final double[] d_min, d_max;
	private final int d_side;
	private final BiFunction<Point3d, Point3d, Object> d_build;
	private Object d_current;

	BoxSideHandle(Point3d min, Point3d max, int side, Object geom, BiFunction<Point3d, Point3d, Object> build)
	{
		d_min = new double[] { min.x, min.y, min.z };
		d_max = new double[] { max.x, max.y, max.z };
		d_side = side;
		d_build = build;
		d_current = geom;
	}

	private int axis()
	{
		return d_side / 2;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof BoxSideHandle && ((BoxSideHandle) o).d_side == d_side;
	}

	@Override
	public int hashCode()
	{
		return d_side;
	}

	@Override
	public IGeomNode getGeom()
	{
		double[] c = new double[3];
		for (int i = 0; i < 3; i++)
			c[i] = i == axis() ? (d_side % 2 == 0 ? d_min[i] : d_max[i]) : (d_min[i] + d_max[i]) / 2;
		return GeomNodeUtil.newNode(new Point(new Point3d(c)));
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getPickFilter()
	{
		return null;
	}

	@Override
	public ISnapConstraint getConstraint(Point3d start)
	{
		double[] d = new double[3];
		d[axis()] = 1;
		return new LineConstraint(start, new Vector3d(d));
	}

	@Override
	public void begin(Point3d start, ISnapConstraint constraint)
	{
	}

	@Override
	public Object modify(Point3d p)
	{
		double[] min = d_min.clone(), max = d_max.clone(), pp = { p.x, p.y, p.z };
		int a = axis();
		if (d_side % 2 == 0)
			min[a] = pp[a];
		else
			max[a] = pp[a];
		double lo = Math.min(min[a], max[a]), hi = Math.max(min[a], max[a]);
		min[a] = lo;
		max[a] = hi;
		d_current = d_build.apply(new Point3d(min), new Point3d(max));
		return d_current;
	}

	@Override
	public Object end()
	{
		return d_current;
	}
}
