/* Stand-in for the thunderheadeng Swing toolkit: format of a value with a unit. */
package thunderheadeng.gui.format;

import java.text.ParseException;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/** Shows a value in the unit of its unit source followed by the unit's symbol; reads a number in that unit. */
public class UnitDoubleFormat extends ValueFormat<UnitDouble>
{
	private final IUnitSrc d_src;

	public UnitDoubleFormat(IUnitSrc src)
	{
		d_src = src;
	}

	/** The source of the unit values are shown in. */
	public IUnitSrc getUnitType()
	{
		return d_src;
	}

	@Override
	protected UnitDouble parseValue(String text) throws ParseException
	{
		return new UnitDouble(parseNumber(stripSymbol(text, symbol(d_src.getUnit()))), d_src.getUnit());
	}

	@Override
	protected String formatValue(UnitDouble value)
	{
		String sym = symbol(d_src.getUnit());
		String num = formatNumber(value.getValue(d_src.getUnit()));
		return sym.isEmpty() ? num : num + " " + sym;
	}
}
