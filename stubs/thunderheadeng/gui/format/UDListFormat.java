/* Stand-in for the thunderheadeng Swing toolkit: format of a list of values with a unit. */
package thunderheadeng.gui.format;

import java.text.ParseException;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/** Shows values in the unit of a unit source, separated by commas; reads between a minimum and a maximum count of them. */
public class UDListFormat extends ValueFormat<UnitDouble[]>
{
	private final IUnitSrc d_src;
	private final int d_min;
	private final int d_max;

	public UDListFormat(IUnitSrc src, int min, int max)
	{
		d_src = src;
		d_min = min;
		d_max = max;
	}

	@Override
	protected UnitDouble[] parseValue(String text) throws ParseException
	{
		double[] vals = DoubleListFormat.parseList(text, d_min, d_max, symbol(d_src.getUnit()));
		UnitDouble[] uds = new UnitDouble[vals.length];
		for (int i = 0; i < vals.length; i++)
			uds[i] = new UnitDouble(vals[i], d_src.getUnit());
		return uds;
	}

	@Override
	protected String formatValue(UnitDouble[] value)
	{
		StringBuilder sb = new StringBuilder();
		for (UnitDouble v : value)
			sb.append(sb.length() == 0 ? "" : ", ").append(formatNumber(v.getValue(d_src.getUnit())));
		String sym = symbol(d_src.getUnit());
		return sym.isEmpty() ? sb.toString() : sb + " " + sym;
	}
}
