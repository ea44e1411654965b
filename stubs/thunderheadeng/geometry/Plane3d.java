/* Stand-in for the thunderheadeng geometry kernel: a plane x*px + y*py + z*pz + w = 0. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The plane x*px + y*py + z*pz + w = 0; (x, y, z) is its normal. */
public class Plane3d implements Serializable
{
	private static final long serialVersionUID = 1L;

	public double x, y, z, w;

	public Plane3d(double x, double y, double z, double w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	public Plane3d(Plane3d p)
	{
		this(p.x, p.y, p.z, p.w);
	}

	/** The plane through point with the given normal. */
	public Plane3d(Vector3d normal, Point3d point)
	{
		this(normal.x, normal.y, normal.z, -(normal.x * point.x + normal.y * point.y + normal.z * point.z));
	}

	/** The normalized plane of a polygon (see below). */
	public Plane3d(Point3d... pts)
	{
		this(true, pts);
	}

	/**
	 * The plane of a polygon, its normal following the counter-clockwise winding of pts (Newell's
	 * method), through the points' centroid; normalized when normalize is set.
	 */
	public Plane3d(boolean normalize, Point3d... pts)
	{
		Vector3d n = Util3D.newellNormal(pts);
		Point3d c = Util3D.centroid(pts);
		if (normalize && n.lengthSquared() > 0)
			n.normalize();
		x = n.x;
		y = n.y;
		z = n.z;
		w = -n.dot(new Vector3d(c));
	}

	public Vector3d getNormal()
	{
		return new Vector3d(x, y, z);
	}

	/** Scales the plane to a unit normal; returns this. */
	public Plane3d normalize()
	{
		double len = Math.sqrt(x * x + y * y + z * z);
		if (len > 0) {
			x /= len;
			y /= len;
			z /= len;
			w /= len;
		}
		return this;
	}

	/** Flips the plane's side; returns this. */
	public Plane3d negate()
	{
		x = -x;
		y = -y;
		z = -z;
		w = -w;
		return this;
	}

	/** The plane equation at p: signed distance times the normal's length. */
	public double dot(Point3d p)
	{
		return x * p.x + y * p.y + z * p.z + w;
	}

	/** Distance of p from the plane. */
	public double distance(Point3d p)
	{
		return Math.abs(dot(p)) / Math.sqrt(x * x + y * y + z * z);
	}

	/** The foot of p on the plane. */
	public Point3d projectOntoPlane(Point3d p)
	{
		double t = dot(p) / (x * x + y * y + z * z);
		return new Point3d(p.x - t * x, p.y - t * y, p.z - t * z);
	}

	/** The point of the plane nearest the origin. */
	public Point3d getPointOnPlane()
	{
		return projectOntoPlane(new Point3d());
	}

	/** This plane moved by m, with a unit normal. */
	public Plane3d transformBy(Matrix4d m)
	{
		Point3d p = getPointOnPlane();
		m.transform(p);
		Matrix4d nm = new Matrix4d(m);
		nm.invert();
		nm.transpose();
		Vector3d n = getNormal();
		nm.transform(n);
		n.normalize();
		return new Plane3d(n, p);
	}

	public boolean epsilonEquals(Plane3d p, double eps)
	{
		return Math.abs(x - p.x) <= eps && Math.abs(y - p.y) <= eps && Math.abs(z - p.z) <= eps
			&& Math.abs(w - p.w) <= eps;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Plane3d && epsilonEquals((Plane3d) o, 0);
	}

	@Override
	public int hashCode()
	{
		return java.util.Arrays.hashCode(new double[] { x, y, z, w });
	}

	@Override
	public String toString()
	{
		return "Plane3d(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
}
