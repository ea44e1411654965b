package eltabex.legacy_2006_2.thunderheadeng.util;

import thunderheadeng.util.DoubleVR;

/** A range of allowed numbers of a 2006.2 model. */
public class DoubleValueRange extends DoubleVR
{
	private static final long serialVersionUID = 1L;

	private DoubleValueRange(Double min, Double max, boolean minIncl, boolean maxIncl)
	{
		// Private, so a range is made only by the factories below.
		super(min, max, minIncl, maxIncl);
	}

	/** @return the range of the numbers above {@code min} (or at it, unless exclusive) */
	public static DoubleValueRange createCheckedMin(double min, boolean exclusive)
	{
		// A null max means there is no upper bound.
		return new DoubleValueRange(min, null, !exclusive, true);
	}

	/** @return the range of the numbers from {@code min} to {@code max}, both included */
	public static DoubleValueRange createChecked(double min, double max)
	{
		return new DoubleValueRange(min, max, true, true);
	}
}
