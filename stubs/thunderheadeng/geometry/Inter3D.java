/* Stand-in for the thunderheadeng geometry kernel: intersections and proximities of lines, planes, polygons and boxes. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** 3D intersection tests; "line" means the infinite line p + t*dir. */
public final class Inter3D
{
	private Inter3D()
	{
	}

	/** t of the line's crossing with the plane, NaN when they are parallel within tol. */
	public static double linePlaneIntersectionT(Point3d p, Vector3d dir, Plane3d plane, double tol)
	{
		double den = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
		if (Math.abs(den) <= tol * dir.length() * plane.getNormal().length() || den == 0)
			return Double.NaN;
		return -plane.dot(p) / den;
	}

	/** Where the line crosses the plane, or null when they are parallel. */
	public static Point3d linePlaneIntersection(Point3d p, Vector3d dir, Plane3d plane, double tol)
	{
		double t = linePlaneIntersectionT(p, dir, plane, tol);
		return Double.isNaN(t) ? null : Util3D.linePoint(p, dir, t);
	}

	/** Sets out to where the line through p1 and p2 crosses the plane; false when parallel. */
	public static boolean linePlaneIntersection(Point3d out, Point3d p1, Point3d p2, Plane3d plane, double tol)
	{
		double d1 = plane.dot(p1), d2 = plane.dot(p2);
		if (Math.abs(d1 - d2) <= tol || d1 == d2)
			return false;
		out.interpolate(p1, p2, d1 / (d1 - d2));
		return true;
	}

	private static boolean axisPlane(Point3d out, Point3d p, Vector3d dir, int axis, double val, double tol)
	{
		double[] pp = { p.x, p.y, p.z }, dd = { dir.x, dir.y, dir.z };
		if (Math.abs(dd[axis]) <= tol || dd[axis] == 0)
			return false;
		out.set(Util3D.linePoint(p, dir, (val - pp[axis]) / dd[axis]));
		return true;
	}

	/** Sets out to where the line meets the plane x = x0; false when parallel within tol. */
	public static boolean lineXPlaneIntersection(Point3d out, Point3d p, Vector3d dir, double x0, double tol)
	{
		return axisPlane(out, p, dir, 0, x0, tol);
	}

	public static boolean lineYPlaneIntersection(Point3d out, Point3d p, Vector3d dir, double y0, double tol)
	{
		return axisPlane(out, p, dir, 1, y0, tol);
	}

	public static boolean lineZPlaneIntersection(Point3d out, Point3d p, Vector3d dir, double z0, double tol)
	{
		return axisPlane(out, p, dir, 2, z0, tol);
	}

	/** t of the point of the line nearest q. */
	public static double nearestTOnLine(Point3d p, Vector3d dir, Point3d q)
	{
		return Util3D.tOnLine(p, dir, q);
	}

	public static double distSqToNearestPtOnLine(Point3d p, Vector3d dir, Point3d q)
	{
		return Util3D.linePoint(p, dir, nearestTOnLine(p, dir, q)).distanceSquared(q);
	}

	/** True when q lies within tol of the line. */
	public static boolean linePointIntersect(Point3d p, Vector3d dir, Point3d q, double tol)
	{
		return distSqToNearestPtOnLine(p, dir, q) <= tol * tol;
	}

	/**
	 * The parameters {t1, t2} of the closest points of lines p1 + t1*d1 and p2 + t2*d2, or null
	 * when they are parallel.
	 */
	public static double[] lineLineParams(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2)
	{
		Vector3d r = Util3D.vector(p2, p1);
		double a = d1.dot(d1), b = d1.dot(d2), c = d2.dot(d2), d = d1.dot(r), e = d2.dot(r);
		double den = a * c - b * b;
		if (Math.abs(den) <= 1e-12 * a * c)
			return null;
		return new double[] { (b * e - c * d) / den, (a * e - b * d) / den };
	}

	/**
	 * Closest points of two lines: sets on1 (on line 1) and on2 (on line 2), either may be null;
	 * false when the lines are parallel.
	 */
	public static boolean lineLineProximity(Point3d on1, Point3d on2, Point3d p1, Vector3d d1, Point3d p2, Vector3d d2)
	{
		double[] t = lineLineParams(p1, d1, p2, d2);
		if (t == null)
			return false;
		if (on1 != null)
			on1.set(Util3D.linePoint(p1, d1, t[0]));
		if (on2 != null)
			on2.set(Util3D.linePoint(p2, d2, t[1]));
		return true;
	}

	/**
	 * Closest points of a line and the segment a-b (segDir = b - a): sets onLine and onSeg, either
	 * may be null; false when parallel or when the closest point lies off the segment.
	 */
	public static boolean lineLineSegProximity(Point3d onLine, Point3d onSeg, Point3d p, Vector3d dir,
		Point3d a, Point3d b, Vector3d segDir)
	{
		double[] t = lineLineParams(p, dir, a, segDir);
		if (t == null || t[1] < 0 || t[1] > 1)
			return false;
		if (onLine != null)
			onLine.set(Util3D.linePoint(p, dir, t[0]));
		if (onSeg != null)
			onSeg.set(Util3D.linePoint(a, segDir, t[1]));
		return true;
	}

	/** Where the line meets the segment a-b (segDir = b - a) within tol, or null. */
	public static Point3d lineLineSegIntersection(Point3d p, Vector3d dir, Point3d a, Point3d b, Vector3d segDir, double tol)
	{
		Point3d onLine = new Point3d(), onSeg = new Point3d();
		if (!lineLineSegProximity(onLine, onSeg, p, dir, a, b, segDir))
			return null;
		return onLine.distance(onSeg) <= tol ? onSeg : null;
	}

	/**
	 * A line and the segment a-b in one plane: ts gets {t on the line, s on the segment}; true
	 * when they cross with s in [0, 1] (widened by segTol).
	 */
	public static boolean copLineLineSeg(Point3d p, Vector3d dir, Point3d a, Point3d b, double[] ts, double lineTol, double segTol)
	{
		double[] t = lineLineParams(p, dir, a, Util3D.vector(a, b));
		if (t == null)
			return false;
		ts[0] = t[0];
		ts[1] = t[1];
		return t[1] >= -segTol && t[1] <= 1 + segTol;
	}

	/** True when q, on the polygon's plane, lies inside the polygon pts (edges within tol count). */
	public static boolean pointInPolygon(Point3d q, Plane3d plane, double tol, Point3d... pts)
	{
		int ax = Util3D.getClosestAxis(plane.getNormal());
		int u = ax == 0 ? 1 : 0, v = ax == 2 ? 1 : 2;
		double qu = get(q, u), qv = get(q, v);
		boolean in = false;
		for (int i = 0, n = pts.length; i < n; i++) {
			Point3d a = pts[i], b = pts[(i + 1) % n];
			double au = get(a, u), av = get(a, v), bu = get(b, u), bv = get(b, v);
			if (Inter2D.distSqToNearestPtOnSeg(au, av, bu, bv, qu, qv) <= tol * tol)
				return true;
			if ((av > qv) != (bv > qv) && qu < au + (qv - av) * (bu - au) / (bv - av))
				in = !in;
		}
		return in;
	}

	static double get(Tuple3d p, int axis)
	{
		return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
	}

	/** Sets out to where the line crosses the polygon pts (on plane); false when it misses. */
	public static boolean linePolyIntersection(Point3d out, Point3d p, Vector3d dir, Plane3d plane, double tol, Point3d... pts)
	{
		Point3d hit = linePlaneIntersection(p, dir, plane, 1e-12);
		if (hit == null || !pointInPolygon(hit, plane, tol, pts))
			return false;
		out.set(hit);
		return true;
	}

	/** Sets out to where the segment start-end crosses the polygon pts (on plane); false when it misses. */
	public static boolean lineSegPolyIntersection(Point3d out, Point3d start, Point3d end, Vector3d dir, Plane3d plane, double tol, Point3d... pts)
	{
		Vector3d d = Util3D.vector(start, end);
		double t = linePlaneIntersectionT(start, d, plane, 1e-12);
		if (Double.isNaN(t) || t < -tol / d.length() || t > 1 + tol / d.length())
			return false;
		Point3d hit = Util3D.linePoint(start, d, t);
		if (!pointInPolygon(hit, plane, tol, pts))
			return false;
		out.set(hit);
		return true;
	}

	/**
	 * 0 when the plane passes through the box (within tol); otherwise the plane value of the
	 * box's nearest corner, positive when the box lies on the plane's positive side.
	 */
	public static double testPlaneAABox(Plane3d plane, AABox box, double tol)
	{
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		Point3d c = new Point3d();
		for (int i = 0; i < 8; i++) {
			double d = plane.dot(box.getCorner(i, c));
			min = Math.min(min, d);
			max = Math.max(max, d);
		}
		if (min > tol)
			return min;
		if (max < -tol)
			return max;
		return 0;
	}

	/**
	 * The range {t0, t1} of the line p + t*dir inside the box min-max (sides within tol count), or
	 * null when it misses.
	 */
	public static double[] lineAABoxIsect(Point3d p, Vector3d dir, Point3d min, Point3d max, double tol)
	{
		double t0 = Double.NEGATIVE_INFINITY, t1 = Double.POSITIVE_INFINITY;
		for (int i = 0; i < 3; i++) {
			double o = get(p, i), d = get(dir, i), lo = get(min, i) - tol, hi = get(max, i) + tol;
			if (d == 0) {
				if (o < lo || o > hi)
					return null;
				continue;
			}
			double a = (lo - o) / d, b = (hi - o) / d;
			t0 = Math.max(t0, Math.min(a, b));
			t1 = Math.min(t1, Math.max(a, b));
		}
		return t0 <= t1 ? new double[] { t0, t1 } : null;
	}

	/** The line where two planes meet, as {point, direction}, or null when they are parallel. */
	public static Tuple3d[] planePlaneIsect(Plane3d a, Plane3d b, double tol)
	{
		Vector3d na = a.getNormal(), nb = b.getNormal();
		Vector3d d = Util3D.cross(na, nb);
		double dd = d.lengthSquared();
		if (dd <= tol * tol * na.lengthSquared() * nb.lengthSquared())
			return null;
		// point = ((-wa) nb x d + (-wb) d x na) / |d|^2 lies on both planes
		Vector3d p = Util3D.scale(Util3D.cross(nb, d), -a.w);
		p.add(Util3D.scale(Util3D.cross(d, na), -b.w));
		p.scale(1 / dd);
		return new Tuple3d[] { new Point3d(p), d };
	}
}
