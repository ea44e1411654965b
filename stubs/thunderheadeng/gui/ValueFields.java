/* Stand-in for the thunderheadeng Swing toolkit: factory of value fields. */
package thunderheadeng.gui;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.format.ValueFormat;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ValueRange;

/**
 * Makes value fields: udFld for values with a unit (shown in the unit of a unit source, so they
 * follow the user's unit system), doubleFld and intFld for plain numbers.
 */
public final class ValueFields
{
	private ValueFields()
	{
	}

	public static ValueField<UnitDouble> udFld(IUnitSrc src)
	{
		return new ValueField<>(new UnitDoubleFormat(src), null);
	}

	public static ValueField<UnitDouble> udFld(IUnitSrc src, ValueRange<UnitDouble> range)
	{
		return udFld(null, range, src);
	}

	public static ValueField<UnitDouble> udFld(UnitDouble value, IUnitSrc src)
	{
		return new ValueField<>(new UnitDoubleFormat(src), value);
	}

	public static ValueField<UnitDouble> udFld(UnitDouble value, ValueRange<UnitDouble> range, IUnitSrc src)
	{
		ValueField<UnitDouble> f = udFld(value, src);
		f.setFilter(range);
		return f;
	}

	/** A field starting with value in unit. */
	public static ValueField<UnitDouble> udFld(double value, Unit unit, IUnitSrc src)
	{
		return udFld(new UnitDouble(value, unit), src);
	}

	/** A field starting with value in unit, accepting values whose number in unit is in range. */
	public static ValueField<UnitDouble> udFld(double value, ValueRange<Double> range, Unit unit, IUnitSrc src)
	{
		ValueField<UnitDouble> f = udFld(value, unit, src);
		f.setCheck(v -> range.checkValue(v.getValue(unit)), () -> range.describeRange() + " " + unit);
		return f;
	}

	/** An empty field accepting values whose number in unit is in range. */
	public static ValueField<UnitDouble> udFld(ValueRange<Double> range, Unit unit, IUnitSrc src)
	{
		ValueField<UnitDouble> f = udFld(src);
		f.setCheck(v -> range.checkValue(v.getValue(unit)), () -> range.describeRange() + " " + unit);
		return f;
	}

	public static ValueField<Double> doubleFld()
	{
		return new guiDoubleField();
	}

	public static ValueField<Double> doubleFld(ValueRange<Double> range)
	{
		return new guiDoubleField(range);
	}

	public static ValueField<Double> doubleFld(Double value, ValueRange<Double> range)
	{
		ValueField<Double> f = new guiDoubleField(range);
		f.setValue(value);
		return f;
	}

	public static ValueField<Integer> intFld()
	{
		return new guiIntField();
	}

	public static ValueField<Integer> intFld(Integer value)
	{
		ValueField<Integer> f = new guiIntField();
		f.setValue(value);
		return f;
	}

	public static ValueField<Integer> intFld(ValueRange<Integer> range)
	{
		return new guiIntField(range);
	}

	public static ValueField<Integer> intFld(Integer value, ValueRange<Integer> range)
	{
		ValueField<Integer> f = new guiIntField(range);
		f.setValue(value);
		return f;
	}

	/** The format of fld, for example to add aliases. */
	public static <T> ValueFormat<T> getFormat(ValueField<T> fld)
	{
		return fld.getFormat();
	}

	/** Shows the value of fld in the unit of src from now on. */
	public static void setUnitSource(ValueField<UnitDouble> fld, IUnitSrc src)
	{
		fld.setFormat(new UnitDoubleFormat(src));
	}
}
