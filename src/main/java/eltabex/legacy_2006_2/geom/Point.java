/*
 * Holds one location with its normal and material properties as a Primitive, exposing the location
 * as a one-element point list.
 */
package eltabex.legacy_2006_2.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Singular point geometry representation
 */
public class Point implements Primitive, Serializable {
	final static long serialVersionUID = 1;
	private Point3d d_location;
	private Vector3d d_normal;
	private PrimProps d_props;

	public Point(Point3d location, Vector3d normal, PrimProps props) {
		d_location = location;
		d_normal = normal;
		d_props = props;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Point))
			return false;
		Point qq = (Point) o;
		// Only the location decides equality, so points at one place with different normals or
		// properties are equal.
		return qq.d_location.equals(d_location);
	}

	public javax.vecmath.Point3d[] getPoints() {
		// Each call builds a new array around the stored Point3d, which is shared, not copied.
		return new Point3d[] { d_location };
	}

	public javax.vecmath.Vector3d getNormal() {
		return d_normal;
	}

	public PrimProps getProps() {
		return d_props;
	}

	public void setProps(PrimProps p) {
		d_props = p;
	}
}
