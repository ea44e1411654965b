/* Stand-in for the thunderheadeng Swing toolkit: format of a list of numbers. */
package thunderheadeng.gui.format;

import java.text.ParseException;

/** Shows numbers separated by commas; reads between a minimum and a maximum count of them as double[]. */
public class DoubleListFormat extends ValueFormat<double[]>
{
	private final int d_min;
	private final int d_max;

	public DoubleListFormat(int min, int max)
	{
		d_min = min;
		d_max = max;
	}

	@Override
	protected double[] parseValue(String text) throws ParseException
	{
		return parseList(text, d_min, d_max, "");
	}

	@Override
	protected String formatValue(double[] value)
	{
		StringBuilder sb = new StringBuilder();
		for (double v : value)
			sb.append(sb.length() == 0 ? "" : ", ").append(formatNumber(v));
		return sb.toString();
	}

	/** The numbers of text, each of which may end with the symbol. */
	static double[] parseList(String text, int min, int max, String symbol) throws ParseException
	{
		String t = stripSymbol(text, symbol);
		String[] parts = t.split(t.contains(",") || t.contains(";") ? "\\s*[,;]\\s*" : "\\s+");
		if (parts.length < min || parts.length > max)
			throw new ParseException(text, 0);
		double[] vals = new double[parts.length];
		for (int i = 0; i < parts.length; i++)
			vals[i] = parseNumber(stripSymbol(parts[i], symbol));
		return vals;
	}
}
