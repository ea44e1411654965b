/* Stand-in for the thunderheadeng units layer: a number with a unit, converting through org.jscience.physics.units. */
package thunderheadeng.units;

import java.io.Serializable;
import java.text.NumberFormat;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.Global;

/**
 * Immutable number with a unit. The number is kept in the unit it was made with and converted
 * when it is read in another unit.
 */
public class UnitDouble implements Serializable, Cloneable, Comparable<UnitDouble>
{
    static final long serialVersionUID = 1L;

    private final double d_value;
    private final Unit<?> d_unit;

    public UnitDouble(double value, Unit<?> unit)
    {
        d_value = value;
        d_unit = unit;
    }

    /** Converts a number from one unit to another. */
    public static double convert(double value, Unit<?> from, Unit<?> to)
    {
        return from == to ? value : from.getConverterTo(to).convert(value);
    }

    /** The number given in one unit, expressed in another. */
    public static UnitDouble from(double value, Unit<?> from, Unit<?> to)
    {
        return new UnitDouble(convert(value, from, to), to);
    }

    public static boolean areCompatible(Unit<?> u1, Unit<?> u2)
    {
        return u1.isCompatible(u2);
    }

    public Unit<?> getUnit() { return d_unit; }

    /** The number in this value's own unit. */
    public double getValueNoUnit() { return d_value; }

    /** The number in this value's own unit. */
    public double getRawValue() { return d_value; }

    /** The number converted to the given unit. */
    public double getValue(Unit<?> unit) { return convert(d_value, d_unit, unit); }

    /** The number converted to the given unit. */
    public double get(Unit<?> unit) { return getValue(unit); }

    /** This value expressed in the given unit. */
    public UnitDouble convert(Unit<?> unit)
    {
        return unit.equals(d_unit) ? this : new UnitDouble(getValue(unit), unit);
    }

    /** The same number with another unit, not converted. */
    public UnitDouble reinterpret(Unit<?> unit) { return new UnitDouble(d_value, unit); }

    public UnitDouble add(UnitDouble o) { return new UnitDouble(d_value + o.getValue(d_unit), d_unit); }

    public UnitDouble sub(UnitDouble o) { return new UnitDouble(d_value - o.getValue(d_unit), d_unit); }

    /** The distance between the two values, never negative. */
    public UnitDouble diff(UnitDouble o) { return sub(o).abs(); }

    public UnitDouble negate() { return new UnitDouble(-d_value, d_unit); }

    public UnitDouble abs() { return d_value < 0 ? negate() : this; }

    public UnitDouble scale(double f) { return new UnitDouble(d_value * f, d_unit); }

    /** The product; its unit is the product of the units. */
    public UnitDouble multiply(UnitDouble o) { return new UnitDouble(d_value * o.d_value, d_unit.multiply(o.d_unit)); }

    public UnitDouble sqrt() { return new UnitDouble(Math.sqrt(d_value), d_unit.root(2)); }

    /** True if this value is less than the other by more than eps (in this value's unit). */
    public boolean lt(UnitDouble o, double eps) { return d_value < o.getValue(d_unit) - eps; }

    /** True if this value is not less than the other by more than eps (in this value's unit). */
    public boolean ge(UnitDouble o, double eps) { return d_value >= o.getValue(d_unit) - eps; }

    public boolean epsilonEquals(UnitDouble o, double eps)
    {
        return o != null && d_unit.isCompatible(o.d_unit) && Math.abs(d_value - o.getValue(d_unit)) <= eps;
    }

    /** The value itself: it is immutable. */
    @Override
    public UnitDouble clone() { return this; }

    @Override
    public int compareTo(UnitDouble o) { return Double.compare(d_value, o.getValue(d_unit)); }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof UnitDouble))
            return false;
        UnitDouble ud = (UnitDouble) o;
        return Double.compare(d_value, ud.d_value) == 0 && d_unit.equals(ud.d_unit);
    }

    @Override
    public int hashCode() { return Double.hashCode(d_value) * 31 + d_unit.hashCode(); }

    /** The number formatted with fmt, followed by the unit. */
    public String format(NumberFormat fmt)
    {
        String u = d_unit.toString();
        return u.isEmpty() ? fmt.format(d_value) : fmt.format(d_value) + " " + u;
    }

    @Override
    public String toString() { return Global.format(this); }
}
