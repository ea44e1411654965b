/*
 * Stores copies of four corners and a unit normal computed once, from the first three corners,
 * when the quad is built. Legacy quads convert with no display properties. Equality compares the
 * four corners in order and ignores the normal and the properties.
 */
package eltabex.legacy_2006_2.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A four-cornered flat piece of a 2006.2 model's geometry (corners in order around it).
 */
public class Quad implements Primitive, Serializable, Cloneable
{
	static final long serialVersionUID = 1L;

	private Point3d[] d_points;
	private Vector3d d_normal;
	private PrimProps d_props;

	public Quad(Point3d p0, Point3d p1, Point3d p2, Point3d p3, PrimProps props)
	{
		d_points = new Point3d[] { new Point3d(p0), new Point3d(p1), new Point3d(p2), new Point3d(p3) };
		// The normal is the normalized cross product of p1-p0 and p2-p0, so collinear first
		// corners leave a zero vector.
		d_normal = Geometry.calcNormal(p0, p1, p2);
		d_props = props;
	}

	/** @return the quad of a file before version 17 */
	public static Quad fromLegacy(eltabex.legacy_2006_2.legacy.v17.Quad legacy)
	{
		Point3d[] p = legacy.getPoints();
		return new Quad(p[0], p[1], p[2], p[3], null);
	}

	public Point3d getPoint(int i)
	{
		// Returns the stored corner itself, unlike getPoints, which copies the array.
		return d_points[i];
	}

	@Override
	public Point3d[] getPoints()
	{
		return d_points.clone();
	}

	@Override
	public Vector3d getNormal()
	{
		return new Vector3d(d_normal);
	}

	@Override
	public PrimProps getProps()
	{
		return d_props;
	}

	@Override
	public void setProps(PrimProps props)
	{
		d_props = props;
	}

	/** Moves the quad by the given offsets. */
	public void translate(double dx, double dy, double dz)
	{
		// A shift leaves the plane's direction unchanged, so the normal needs no update.
		for (Point3d p : d_points) {
			p.x += dx;
			p.y += dy;
			p.z += dz;
		}
	}

	@Override
	public Object clone()
	{
		// The constructor copies the corners, so the clone's points do not move with this quad's.
		Quad q = new Quad(d_points[0], d_points[1], d_points[2], d_points[3], d_props);
		q.d_normal = new Vector3d(d_normal);
		return q;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Quad))
			return false;
		Quad q = (Quad) o;
		for (int i = 0; i < 4; i++) {
			if (!d_points[i].equals(q.d_points[i]))
				return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		// Corners 0 and 2 are enough here, because equal quads have all four corners equal.
		return d_points[0].hashCode() * 31 + d_points[2].hashCode();
	}
}
