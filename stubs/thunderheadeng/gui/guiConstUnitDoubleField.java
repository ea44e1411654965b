/* Stand-in for the thunderheadeng Swing toolkit: the field for a value in one fixed unit. */
package thunderheadeng.gui;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.ValueFormat;
import thunderheadeng.units.UnitDouble;

/** Value field showing the bare number of a value in one fixed unit; the caller labels the unit. */
public class guiConstUnitDoubleField extends ValueField<UnitDouble>
{
	private final Unit d_unit;

	public guiConstUnitDoubleField(Unit unit)
	{
		super(new ValueFormat<UnitDouble>() {
			@Override
			protected UnitDouble parseValue(String text) throws ParseException
			{
				return new UnitDouble(parseNumber(text), unit);
			}

			@Override
			protected String formatValue(UnitDouble value)
			{
				return formatNumber(value.getValue(unit));
			}
		}, null);
		d_unit = unit;
	}

	/** The unit values are shown in. */
	public Unit getUnit()
	{
		return d_unit;
	}
}
