/* Stand-in for the thunderheadeng geometry kernel: 2D intersections and proximities. */
package thunderheadeng.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** 2D intersection tests; segment parameters run from 0 at the first point to 1 at the second. */
public final class Inter2D
{
	private Inter2D()
	{
	}

	/** Squared distance of (px, py) from the line through (x1, y1) and (x2, y2). */
	public static double distSqToNearestPtOnLine2(double x1, double y1, double x2, double y2, double px, double py)
	{
		double dx = x2 - x1, dy = y2 - y1, len2 = dx * dx + dy * dy;
		if (len2 == 0)
			return (px - x1) * (px - x1) + (py - y1) * (py - y1);
		double c = (px - x1) * dy - (py - y1) * dx;
		return c * c / len2;
	}

	/** Squared distance of (px, py) from the segment (x1, y1)-(x2, y2). */
	public static double distSqToNearestPtOnSeg(double x1, double y1, double x2, double y2, double px, double py)
	{
		double dx = x2 - x1, dy = y2 - y1, len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / len2));
		double ex = x1 + t * dx - px, ey = y1 + t * dy - py;
		return ex * ex + ey * ey;
	}

	/** Parameter of the point of segment a-b nearest p. */
	public static double nearestTOnLineSeg(Point2d p, Point2d a, Point2d b)
	{
		double dx = b.x - a.x, dy = b.y - a.y, len2 = dx * dx + dy * dy;
		if (len2 == 0)
			return 0;
		return Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2));
	}

	/** The point of segment a-b nearest p. */
	public static Point2d nearestToLineSeg(Point2d p, Point2d a, Point2d b)
	{
		Point2d r = new Point2d();
		r.interpolate(a, b, nearestTOnLineSeg(p, a, b));
		return r;
	}

	public static boolean aabbAABBIntersect(double minx1, double miny1, double maxx1, double maxy1,
		double minx2, double miny2, double maxx2, double maxy2)
	{
		return minx1 <= maxx2 && minx2 <= maxx1 && miny1 <= maxy2 && miny2 <= maxy1;
	}

	/**
	 * Parameters {t1, t2} where lines p1 + t1*d1 and p2 + t2*d2 cross, or null when they are
	 * parallel: when the longer direction turns less than tol away from the other.
	 */
	public static double[] isectLineLine(Point2d p1, Vector2d d1, Point2d p2, Vector2d d2, double tol)
	{
		double den = d1.x * d2.y - d1.y * d2.x;
		if (Math.abs(den) <= tol * Math.min(d1.length(), d2.length()) || den == 0)
			return null;
		double rx = p2.x - p1.x, ry = p2.y - p1.y;
		return new double[] { (rx * d2.y - ry * d2.x) / den, (rx * d1.y - ry * d1.x) / den };
	}

	/**
	 * Parameters {t1, t2} where segments a1-a2 and b1-b2 cross, ends within tol counting, or null
	 * when they miss or are parallel.
	 */
	public static double[] isectLinesegLineseg(Point2d a1, Point2d a2, Point2d b1, Point2d b2, double tol)
	{
		Vector2d da = new Vector2d(a2.x - a1.x, a2.y - a1.y), db = new Vector2d(b2.x - b1.x, b2.y - b1.y);
		double[] t = isectLineLine(a1, da, b1, db, tol);
		if (t == null)
			return null;
		double ta = tol / Math.max(da.length(), 1e-300), tb = tol / Math.max(db.length(), 1e-300);
		if (t[0] < -ta || t[0] > 1 + ta || t[1] < -tb || t[1] > 1 + tb)
			return null;
		t[0] = Math.max(0, Math.min(1, t[0]));
		t[1] = Math.max(0, Math.min(1, t[1]));
		return t;
	}

	/**
	 * The shared stretch of two collinear segments (within tol) as {{t1 start, t1 end}, {t2 start,
	 * t2 end}}, or null when they are not collinear or share less than a point.
	 */
	public static double[][] lineSeglineSegOverlap(Point2d a1, Point2d a2, Point2d b1, Point2d b2, double tol)
	{
		double tol2 = tol * tol;
		if (distSqToNearestPtOnLine2(a1.x, a1.y, a2.x, a2.y, b1.x, b1.y) > tol2
			|| distSqToNearestPtOnLine2(a1.x, a1.y, a2.x, a2.y, b2.x, b2.y) > tol2)
			return null;
		double dx = a2.x - a1.x, dy = a2.y - a1.y, len2 = dx * dx + dy * dy;
		if (len2 == 0)
			return null;
		double s1 = ((b1.x - a1.x) * dx + (b1.y - a1.y) * dy) / len2;
		double s2 = ((b2.x - a1.x) * dx + (b2.y - a1.y) * dy) / len2;
		double lo = Math.max(0, Math.min(s1, s2)), hi = Math.min(1, Math.max(s1, s2));
		if (hi - lo < tol / Math.sqrt(len2))
			return null;
		// parameters on b of the points a(lo) and a(hi)
		double bl = (lo - s1) / (s2 - s1), bh = (hi - s1) / (s2 - s1);
		return new double[][] { { lo, hi }, { bl, bh } };
	}
}
