/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: axis-aligned snapping about a point. */
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.ITest;

/**
 * Offers the points of the three axis lines through a point that lie nearest the pick ray; as a
 * constraint it keeps points on the nearest of those lines.
 */
public class OrthoSnap implements IPickable, ISnapConstraint
{
	private static final Vector3d[] AXES = { new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, 1) };

	private final Point3d d_basis;

	public OrthoSnap(Point3d basis)
	{
		d_basis = new Point3d(basis);
	}

	public void pickPoints(IIsectCollector col, IIsectFilter filter, Point3d rayStart, Point3d rayEnd, Vector3d rayDir, ITest<AABox> test)
	{
		pickLines(this, d_basis, col, filter, rayStart, rayDir, AXES);
	}

	public Point3d constrain(Point3d p)
	{
		return nearest(d_basis, p, AXES);
	}

	/** @return the point nearest p of the lines through basis along the directions */
	static Point3d nearest(Point3d basis, Point3d p, Vector3d... dirs)
	{
		Point3d best = null;
		for (Vector3d dir : dirs)
		{
			Point3d q = Util3D.linePoint(basis, dir, Inter3D.nearestTOnLine(basis, dir, p));
			if (best == null || q.distanceSquared(p) < best.distanceSquared(p))
				best = q;
		}
		return best;
	}

	/** Reports the point of each line through basis along a direction nearest to the ray. */
	static void pickLines(Object obj, Point3d basis, IIsectCollector col, IIsectFilter filter, Point3d rayStart, Vector3d rayDir, Vector3d... dirs)
	{
		if (!IPickable.accepts(obj, filter) || !filter.acceptGeomType(obj, GeomType.EDGE))
			return;
		for (Vector3d dir : dirs)
		{
			Point3d pt = new Point3d();
			if (Inter3D.lineLineProximity(pt, null, basis, dir, rayStart, rayDir))
				col.addInfinite(obj, pt, GeomType.EDGE, null);
		}
	}

	public void pickBox(IBoxCollector col, IIsectFilter filter, ConvexHull hull)
	{
		// a snap line is never box selected
	}
}
