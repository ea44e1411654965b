/* Stand-in for the thunderheadeng geometry kernel: small 3D vector and point helpers. */
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** 3D helpers; each returns a new object and leaves its arguments alone unless it says so. */
public final class Util3D
{
	private Util3D()
	{
	}

	/** b - a. */
	public static Vector3d vector(Point3d a, Point3d b)
	{
		Vector3d v = new Vector3d();
		v.sub(b, a);
		return v;
	}

	/** The unit vector from a to b. */
	public static Vector3d vectorN(Point3d a, Point3d b)
	{
		Vector3d v = vector(a, b);
		v.normalize();
		return v;
	}

	public static Point3d add(Point3d p, Vector3d v)
	{
		Point3d r = new Point3d(p);
		r.add(v);
		return r;
	}

	public static Vector3d cross(Vector3d a, Vector3d b)
	{
		Vector3d v = new Vector3d();
		v.cross(a, b);
		return v;
	}

	public static double dot(Tuple3d a, Tuple3d b)
	{
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}

	public static Vector3d scale(Vector3d v, double s)
	{
		Vector3d r = new Vector3d(v);
		r.scale(s);
		return r;
	}

	public static Vector3d negate(Vector3d v)
	{
		Vector3d r = new Vector3d(v);
		r.negate();
		return r;
	}

	public static Vector3d normalize(Vector3d v)
	{
		Vector3d r = new Vector3d(v);
		r.normalize();
		return r;
	}

	/**
	 * Normalizes v in place when its length exceeds tol and returns that length; a shorter v is
	 * left alone and 0 is returned.
	 */
	public static double safeNormalize(Vector3d v, double tol)
	{
		double len = v.length();
		if (len <= tol || len == 0)
			return 0;
		v.scale(1 / len);
		return len;
	}

	/** 0, 1 or 2: the axis along which v has its largest component. */
	public static int getClosestAxis(Tuple3d v)
	{
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		if (ax >= ay && ax >= az)
			return 0;
		return ay >= az ? 1 : 2;
	}

	/** p + t*v. */
	public static Point3d linePoint(Point3d p, Vector3d v, double t)
	{
		return new Point3d(p.x + t * v.x, p.y + t * v.y, p.z + t * v.z);
	}

	/** The parameter t of the point p + t*v nearest q. */
	public static double tOnLine(Point3d p, Vector3d v, Point3d q)
	{
		return ((q.x - p.x) * v.x + (q.y - p.y) * v.y + (q.z - p.z) * v.z) / v.lengthSquared();
	}

	public static Point3d getMidPoint(Point3d a, Point3d b)
	{
		return new Point3d((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
	}

	public static Point3d xform(Matrix4d m, Point3d p)
	{
		Point3d r = new Point3d(p);
		m.transform(r);
		return r;
	}

	/** p moved by m; with homogeneous set, divided by the resulting w (for projections). */
	public static Point3d xform(Matrix4d m, Point3d p, boolean homogeneous)
	{
		if (!homogeneous)
			return xform(m, p);
		Point4d r = new Point4d(p.x, p.y, p.z, 1);
		m.transform(r);
		return new Point3d(r.x / r.w, r.y / r.w, r.z / r.w);
	}

	/** The direction v moved by m (no translation). */
	public static Vector3d xform(Matrix4d m, Vector3d v)
	{
		Vector3d r = new Vector3d(v);
		m.transform(r);
		return r;
	}

	/** The signed angle, in radians, that turns a onto b about axis. */
	public static double angle(Vector3d a, Vector3d b, Vector3d axis)
	{
		Vector3d c = cross(a, b);
		double s = c.length();
		if (c.dot(axis) < 0)
			s = -s;
		return Math.atan2(s, a.dot(b));
	}

	/** The normal of a polygon by Newell's method, following its counter-clockwise winding; not normalized. */
	public static Vector3d newellNormal(Point3d... pts)
	{
		Vector3d n = new Vector3d();
		for (int i = 0; i < pts.length; i++) {
			Point3d a = pts[i], b = pts[(i + 1) % pts.length];
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	public static Point3d centroid(Point3d... pts)
	{
		Point3d c = new Point3d();
		for (Point3d p : pts)
			c.add(p);
		if (pts.length > 0)
			c.scale(1.0 / pts.length);
		return c;
	}

	/** The normal of a simple polygon (normalized when asked), or null when it has no area. */
	public static Vector3d simplePolygonNormal(List<Point3d> pts, boolean normalize)
	{
		Vector3d n = newellNormal(pts.toArray(new Point3d[pts.size()]));
		if (n.lengthSquared() == 0)
			return null;
		if (normalize)
			n.normalize();
		return n;
	}

	/** The unit normal of a simple polygon, or null when it has no area. */
	public static Vector3d simplePolygonNormal(List<Point3d> pts)
	{
		return simplePolygonNormal(pts, true);
	}

	/** The plane of a simple polygon, normalized, or null when it has no area. */
	public static Plane3d simplePolygonPlane(List<Point3d> pts)
	{
		return simplePolygonPlane(pts, true);
	}

	/** The plane of a simple polygon, or null when it has no area. */
	public static Plane3d simplePolygonPlane(List<Point3d> pts, boolean normalize)
	{
		if (simplePolygonNormal(pts, false) == null)
			return null;
		return new Plane3d(normalize, pts.toArray(new Point3d[pts.size()]));
	}

	/** Indices of the points farther than tol from the plane that best fits all of them. */
	public static int[] getNonCoplanar(double tol, Point3d... pts)
	{
		Plane3d plane = new Plane3d(true, pts);
		List<Integer> off = new ArrayList<>();
		if (plane.getNormal().lengthSquared() > 0)
			for (int i = 0; i < pts.length; i++)
				if (plane.distance(pts[i]) > tol)
					off.add(i);
		return off.stream().mapToInt(Integer::intValue).toArray();
	}

	/** pts without points that repeat their predecessor within tol (nor the first, when closed). */
	public static Point3d[] deleteDupPoints(double tol, boolean closed, Point3d... pts)
	{
		List<Point3d> r = new ArrayList<>(pts.length);
		for (Point3d p : pts)
			if (r.isEmpty() || !r.get(r.size() - 1).epsilonEquals(p, tol))
				r.add(p);
		if (closed)
			while (r.size() > 1 && r.get(r.size() - 1).epsilonEquals(r.get(0), tol))
				r.remove(r.size() - 1);
		return r.toArray(new Point3d[r.size()]);
	}
}
