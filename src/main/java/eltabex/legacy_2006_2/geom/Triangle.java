package eltabex.legacy_2006_2.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Triangle geometry primitive. This may in general not be planar. However, the
 * normal does not change anywhere on the triangle; the normal vector is
 * constant, and is either passed into the constructor or is simply created from
 * the plane defined by the first three points.
 */
public class Triangle implements Primitive, Serializable {
	final static long serialVersionUID = 1;
	private javax.vecmath.Point3d[] d_points;
	private javax.vecmath.Vector3d d_normal; // normal
	private PrimProps d_props;

	/**
	 * Make a Triangle with the points listed in CCW order.
	 * 
	 * @param points
	 *            array of 3 Points in CCW order
	 * @param normal
	 *            <em>unit</em> Vector normal to triangle, or <code>null</code>
	 *            for default normal
	 * @param props
	 *            material properties
	 */
	public Triangle(Point3d[] points, Vector3d normal, PrimProps props) {
		// Checked only when assertions are enabled; otherwise a short array fails at points[2] and
		// a longer one keeps its extra entries.
		assert (points.length == 3);
		d_points = points;
		d_props = props;

		// assign default normal if desired
		if (normal == null) {
			// A null normal is replaced by one computed from the first three points in their given
			// order, so reversing the order flips it.
			d_normal = Geometry.calcNormal(points[0], points[1], points[2]);
		} else {
			d_normal = normal;
		}
	}

	public Triangle(Point3d[] points, PrimProps props) {
		this(points, null, props);
	}

	public Triangle(Point3d p1, Point3d p2, Point3d p3, PrimProps props) {
		this(p1, p2, p3, null, props);
	}

	public Triangle(Point3d p1, Point3d p2, Point3d p3, Vector3d normal,
			PrimProps props) {
		this(new Point3d[] { p1, p2, p3 }, normal, props);
	}

	/**
	 * Number of points in this primitive. Triangles of course have 3 points.
	 */
	public int getNumPoints() {
		return 3;
	}

	/**
	 * Get a specific point
	 * 
	 * @param i
	 *            point index, in the range <code>[0,2]</code>
	 */
	public Point3d getPoint(int i) {
		// Checked only with assertions enabled; otherwise an out-of-range index throws from the
		// array access.
		assert (i < 3 && i >= 0);
		return d_points[i];
	}

	/**
	 * List of all points in this primitive
	 */
	public Point3d[] getPoints() {
		// The stored array itself is returned, so writes to it change this triangle without
		// recomputing the normal.
		return d_points;
	}

	/**
	 * Material properties
	 */
	public PrimProps getProps() {
		return d_props;
	}

	public void setProps(PrimProps p) {
		d_props = p;
	}

	public Vector3d getNormal() {
		return d_normal;
	}
}
