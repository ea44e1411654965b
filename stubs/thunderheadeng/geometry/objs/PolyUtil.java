/* Stand-in for the thunderheadeng geometry kernel: polygon helpers. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/** Reads polygons' points and makes polygons. */
public final class PolyUtil
{
	private PolyUtil()
	{
	}

	/** A polygon with the given loops: the outline, then any holes. */
	public static IPolygon newPoly(Point3d[]... loops)
	{
		return new Polygon(loops);
	}

	/** The points of one loop; copies of them when copy is set. */
	public static Point3d[] getLoop(IPolygon poly, int loop, boolean copy)
	{
		Point3d[] p = new Point3d[poly.getNumPoints(loop)];
		for (int i = 0; i < p.length; i++)
			p[i] = copy ? new Point3d(poly.getPoint(loop, i)) : poly.getPoint(loop, i);
		return p;
	}

	public static Point3d[][] getLoops(IPolygon poly, boolean copy)
	{
		Point3d[][] l = new Point3d[poly.getNumLoops()][];
		for (int i = 0; i < l.length; i++)
			l[i] = getLoop(poly, i, copy);
		return l;
	}

	/** The points of all loops, one after another. */
	public static Point3d[] getAllVerts(IPolygon poly, boolean copy)
	{
		List<Point3d> all = new ArrayList<>();
		for (Point3d[] loop : getLoops(poly, copy))
			for (Point3d p : loop)
				all.add(p);
		return all.toArray(new Point3d[all.size()]);
	}

	public static int getNumVerts(IPolygon poly)
	{
		int n = 0;
		for (int i = 0; i < poly.getNumLoops(); i++)
			n += poly.getNumPoints(i);
		return n;
	}

	/** True when both have the same loops with the same points in the same order. */
	public static boolean polysEqual(IPolygon a, IPolygon b)
	{
		if (a == b)
			return true;
		if (a == null || b == null || a.getNumLoops() != b.getNumLoops())
			return false;
		for (int i = 0; i < a.getNumLoops(); i++)
			if (!java.util.Arrays.equals(getLoop(a, i, false), getLoop(b, i, false)))
				return false;
		return true;
	}
}
