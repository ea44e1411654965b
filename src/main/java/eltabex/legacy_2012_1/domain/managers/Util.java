package eltabex.legacy_2012_1.domain.managers;

import eltabex.legacy_2012_1.domain.Composite;

/** Helpers of the lists of a 2012.1 model. */
public final class Util
{
	private Util()
	{
	}

	/** @return base, or base with the first number from 2 on that no member of the list has as name */
	public static String getUniqueName(Composite<?> list, String base)
	{
		if (list.get(base) == null)
			return base;
		// Numbering starts at 2 with no separator. Example: with "Vent" taken, "Vent2", then
		// "Vent3".
		int i = 2;
		while (list.get(base + i) != null)
			i++;
		return base + i;
	}
}
