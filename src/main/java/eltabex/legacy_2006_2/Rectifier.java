package eltabex.legacy_2006_2;

import javax.vecmath.Point3d;

/**
 * Puts the corners of a 2006.2 model's box in order.
 */
public final class Rectifier
{
	private Rectifier()
	{
	}

	/**
	 * Swaps the coordinates of the two corners where the first is the greater.
	 *
	 * @return whether any coordinates were swapped
	 */
	public static boolean rectify(UnitPoint3D min, UnitPoint3D max)
	{
		// Both corners are read in the first corner's unit, so when they are swapped both come out
		// in that unit.
		Point3d lo = min.getPoint3dValue(min.getUnit());
		Point3d hi = max.getPoint3dValue(min.getUnit());
		if (lo.x <= hi.x && lo.y <= hi.y && lo.z <= hi.z)
			return false;
		// Each axis is ordered on its own: min (3, 0, 5) and max (1, 2, 4) become (1, 0, 4) and
		// (3, 2, 5).
		UnitPoint3D newMin = new UnitPoint3D(Math.min(lo.x, hi.x), Math.min(lo.y, hi.y), Math.min(lo.z, hi.z), min.getUnit());
		UnitPoint3D newMax = new UnitPoint3D(Math.max(lo.x, hi.x), Math.max(lo.y, hi.y), Math.max(lo.z, hi.z), min.getUnit());
		min.set(newMin);
		max.set(newMax);
		return true;
	}
}
