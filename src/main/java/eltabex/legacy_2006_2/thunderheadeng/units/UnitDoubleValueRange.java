package eltabex.legacy_2006_2.thunderheadeng.units;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.thunderheadeng.util.DoubleValueRange;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ValueRange;

/**
 * A range of allowed values with units of a 2006.2 model: a number range in one unit.
 */
public class UnitDoubleValueRange implements ValueRange<UnitDouble>
{
	private final DoubleValueRange d_range;
	private final Unit d_unit;

	public UnitDoubleValueRange(DoubleValueRange range, Unit unit)
	{
		d_range = range;
		d_unit = unit;
	}

	@Override
	public boolean checkValue(UnitDouble value)
	{
		// The value is converted to the range's unit first; in metres, 50 cm is checked as 0.5.
		return d_range.checkValue(value.getValue(d_unit));
	}

	@Override
	public String describeRange()
	{
		// The unit follows the number range, separated by a space.
		return d_range.describeRange() + " " + d_unit;
	}
}
