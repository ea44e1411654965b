/* Stand-in for the thunderheadeng Swing toolkit: the field for a plain number. */
package thunderheadeng.gui;

import java.text.ParseException;

import thunderheadeng.gui.format.ValueFormat;
import thunderheadeng.util.ValueRange;

/** Value field for a number without a unit. */
public class guiDoubleField extends ValueField<Double>
{
	/** Format of plain numbers. */
	static class DoubleFormat extends ValueFormat<Double>
	{
		@Override
		protected Double parseValue(String text) throws ParseException
		{
			return parseNumber(text);
		}

		@Override
		protected String formatValue(Double value)
		{
			return formatNumber(value);
		}
	}

	public guiDoubleField()
	{
		super(new DoubleFormat(), null);
	}

	public guiDoubleField(double value)
	{
		super(new DoubleFormat(), value);
	}

	public guiDoubleField(ValueRange<Double> range)
	{
		this();
		setFilter(range);
	}

	public guiDoubleField(double value, ValueRange<Double> range)
	{
		this(value);
		setFilter(range);
	}
}
