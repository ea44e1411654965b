package eltabex.legacy_2006_2.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A drawn piece of a 2006.2 model's geometry: its points, normal and display properties. */
public interface Primitive
{
	/**
	 * Quads give four corners in order around them, lines their two ends.
	 */
	Point3d[] getPoints();

	Vector3d getNormal();

	PrimProps getProps();

	void setProps(PrimProps props);
}
