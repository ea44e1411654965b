/* Stand-in for the thunderheadeng Swing toolkit: the field for a whole number. */
package thunderheadeng.gui;

import java.text.ParseException;

import thunderheadeng.gui.format.ValueFormat;
import thunderheadeng.util.ValueRange;

/** Value field for a whole number. */
public class guiIntField extends ValueField<Integer>
{
	/** Format of whole numbers. */
	static class IntFormat extends ValueFormat<Integer>
	{
		@Override
		protected Integer parseValue(String text) throws ParseException
		{
			try {
				return Integer.valueOf(text.trim());
			} catch (NumberFormatException e) {
				throw new ParseException(text, 0);
			}
		}

		@Override
		protected String formatValue(Integer value)
		{
			return value.toString();
		}
	}

	public guiIntField()
	{
		super(new IntFormat(), null);
	}

	public guiIntField(int value)
	{
		super(new IntFormat(), value);
	}

	public guiIntField(ValueRange<Integer> range)
	{
		this();
		setFilter(range);
	}

	public guiIntField(int value, ValueRange<Integer> range)
	{
		this(value);
		setFilter(range);
	}
}
