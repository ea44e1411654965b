/* Stand-in for the thunderheadeng geometry kernel: 2D shape helpers. */
package thunderheadeng.geometry;

import java.awt.geom.Arc2D;

/** Builds 2D shapes in a y-up plane. */
public final class ShapeUtil
{
	private ShapeUtil()
	{
	}

	/**
	 * The circular arc about (cx, cy) from angle start to angle end (radians, counter-clockwise
	 * from +x with y up), going counter-clockwise when ccw is set and clockwise otherwise.
	 */
	public static Arc2D.Double newCircularArc(double cx, double cy, double radius, double start, double end, boolean ccw)
	{
		double extent = end - start;
		if (ccw && extent < 0)
			extent += 2 * Math.PI;
		else if (!ccw && extent > 0)
			extent -= 2 * Math.PI;
		// Arc2D measures angles with y pointing down, so y-up angles change sign
		return new Arc2D.Double(cx - radius, cy - radius, 2 * radius, 2 * radius, -Math.toDegrees(start),
			-Math.toDegrees(extent), Arc2D.OPEN);
	}
}
