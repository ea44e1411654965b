package eltabex.geom;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Conversions between unit values and the plain numbers the geometry works with.
 */
public class Util {
	private Util() {
	}

	/**
	 * Returns the values in the given unit.
	 */
	public static double[] convertArray(UnitDouble[] values, Unit unit) {
		// Empty input gives an empty array; a null element throws.
		double[] ret = new double[values.length];
		for (int i = 0; i < values.length; ++i)
			ret[i] = values[i].getValue(unit);
		return ret;
	}

	/**
	 * Returns the volume of the axis-aligned box between two corners, in LU cubed.
	 */
	public static UnitDouble calcVolume(UnitPoint3D min, UnitPoint3D max) {
		Point3d p1 = min.getValue(Geometry.LU);
		Point3d p2 = max.getValue(Geometry.LU);
		// The abs makes the corner order irrelevant: corners (0,0,0) and (2,3,4) give 24 whichever
		// of them is min.
		double vol = Math.abs((p2.x - p1.x) * (p2.y - p1.y) * (p2.z - p1.z));
		return new UnitDouble(vol, Geometry.LU.pow(3));
	}
}
