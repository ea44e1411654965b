package eltabex.legacy_2006_2.thunderheadeng.util;

import thunderheadeng.util.IntVR;

/** A range of allowed whole numbers of a 2006.2 model. */
public class IntValueRange extends IntVR
{
	private static final long serialVersionUID = 1L;

	private IntValueRange(Integer min, boolean exclusive)
	{
		// There is no upper bound; min is included unless exclusive. Cell counts use min 1,
		// inclusive.
		super(min, null, !exclusive, true);
	}

	/** @return the range of the numbers above {@code min} (or at it, unless exclusive) */
	public static IntValueRange createCheckedMin(int min, boolean exclusive)
	{
		return new IntValueRange(min, exclusive);
	}
}
