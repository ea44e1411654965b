/* Stand-in for the thunderheadeng geometry kernel: a convex polygon with its plane. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

/** A convex polygon and its plane, whose normal follows the counter-clockwise winding. */
public class ConvexPolygon
{
	public final Plane3d d_plane;
	public final Point3d[] d_points;

	/** The polygon through points, with its normalized plane. */
	public ConvexPolygon(Point3d... points)
	{
		this(true, points);
	}

	/** The polygon through points; its plane is normalized when normalize is set. */
	public ConvexPolygon(boolean normalize, Point3d... points)
	{
		d_points = points;
		d_plane = new Plane3d(normalize, points);
	}
}
