package eltabex.legacy_2006_2.thunderheadeng.util;

import thunderheadeng.units.UnitDouble;

/**
 * Puts two values with units in order: after {@link #rectify()}, {@code d_p1} is the lesser.
 */
public class UnitDoubleRectifier
{
	public UnitDouble d_p1;
	public UnitDouble d_p2;

	public UnitDoubleRectifier(UnitDouble p1, UnitDouble p2)
	{
		d_p1 = p1;
		d_p2 = p2;
	}

	/** @return whether the values were swapped */
	public boolean rectify()
	{
		// Equal values are left in place; a null value throws.
		if (d_p1.compareTo(d_p2) <= 0)
			return false;
		UnitDouble t = d_p1;
		d_p1 = d_p2;
		d_p2 = t;
		return true;
	}
}
