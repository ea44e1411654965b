/* Stand-in for the thunderheadeng Swing toolkit: base of the formats of value fields. */
package thunderheadeng.gui.format;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Format of a value field: turns values into text and back. Texts can be set up as aliases of a
 * value (for example "TMPA" for null); the first alias of a value is how that value is shown.
 */
public abstract class ValueFormat<T> extends Format
{
	private final List<Map.Entry<String, T>> d_aliases = new ArrayList<>();

	/** Makes each of the texts (compared ignoring case) stand for value. */
	public void alias(T value, String... texts)
	{
		for (String t : texts)
			d_aliases.add(new SimpleEntry<>(t.trim(), value));
	}

	/** @return whether text is an alias */
	public boolean isAlias(String text)
	{
		for (Map.Entry<String, T> e : d_aliases)
			if (e.getKey().equalsIgnoreCase(text.trim()))
				return true;
		return false;
	}

	protected abstract T parseValue(String text) throws ParseException;

	protected abstract String formatValue(T value);

	/** The value of the text: an alias's value, or the parsed text. */
	public T parse(String text) throws ParseException
	{
		for (Map.Entry<String, T> e : d_aliases)
			if (e.getKey().equalsIgnoreCase(text.trim()))
				return e.getValue();
		return parseValue(text.trim());
	}

	/** The text of the value: its first alias, or the formatted value ("" for null). */
	public String toText(T value)
	{
		for (Map.Entry<String, T> e : d_aliases)
			if (Objects.equals(e.getValue(), value))
				return e.getKey();
		return value == null ? "" : formatValue(value);
	}

	@Override
	@SuppressWarnings("unchecked")
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		return toAppendTo.append(toText((T) obj));
	}

	@Override
	public Object parseObject(String source, ParsePosition pos)
	{
		try {
			T value = parse(source.substring(pos.getIndex()));
			pos.setIndex(source.length());
			return value;
		} catch (ParseException | RuntimeException e) {
			pos.setErrorIndex(pos.getIndex());
			return null;
		}
	}

	/** A number with up to 10 significant digits, in plain or scientific notation by its size. */
	protected static String formatNumber(double v)
	{
		if (Double.isNaN(v) || Double.isInfinite(v))
			return Double.toString(v);
		if (v == 0)
			return "0";
		BigDecimal d = new BigDecimal(v).round(new MathContext(10)).stripTrailingZeros();
		double a = Math.abs(v);
		if (a >= 1e-4 && a < 1e9)
			return d.toPlainString();
		return d.toString().replace("E+", "E");
	}

	protected static double parseNumber(String text) throws ParseException
	{
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			throw new ParseException(text, 0);
		}
	}

	/** The symbol shown after values in unit; none for a dimensionless unit. */
	protected static String symbol(Object unit)
	{
		String s = String.valueOf(unit).trim();
		return s.isEmpty() || Character.isDigit(s.charAt(0)) ? "" : s;
	}

	/** text without a trailing unit symbol. */
	protected static String stripSymbol(String text, String symbol)
	{
		String t = text.trim();
		if (!symbol.isEmpty() && t.endsWith(symbol))
			t = t.substring(0, t.length() - symbol.length()).trim();
		return t;
	}
}
