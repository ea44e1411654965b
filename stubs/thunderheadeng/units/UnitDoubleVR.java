/* Stand-in for the thunderheadeng units layer: ranges of allowed values with units. */
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.ValueRange;

/** A range of allowed values with units: a {@link DoubleVR} in a given unit. */
public class UnitDoubleVR implements ValueRange<UnitDouble>, Serializable
{
    static final long serialVersionUID = 1L;

    /** Any value, in any unit. */
    public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR(DoubleVR.UNBOUNDED, null);

    private final DoubleVR d_range;
    private final Unit<?> d_unit;

    private UnitDoubleVR(DoubleVR range, Unit<?> unit)
    {
        d_range = range;
        d_unit = unit;
    }

    /** The range, whose bounds are given in the unit. */
    public static UnitDoubleVR from(DoubleVR range, Unit<?> unit) { return new UnitDoubleVR(range, unit); }

    public static UnitDoubleVR above(double min, Unit<?> unit, boolean incl) { return from(DoubleVR.above(min, incl), unit); }

    public static UnitDoubleVR above(UnitDouble min, boolean incl) { return above(min.getValueNoUnit(), min.getUnit(), incl); }

    public static UnitDoubleVR between(double min, double max, Unit<?> unit, boolean minIncl, boolean maxIncl)
    {
        return from(DoubleVR.between(min, max, minIncl, maxIncl), unit);
    }

    /** The range with its bounds converted to the unit. */
    public DoubleVR getDoubleRange(Unit<?> unit)
    {
        if (d_unit == null)
            return d_range;
        return new DoubleVR(d_range.min == null ? null : UnitDouble.convert(d_range.min, d_unit, unit),
            d_range.max == null ? null : UnitDouble.convert(d_range.max, d_unit, unit), d_range.minIncl, d_range.maxIncl);
    }

    @Override
    public boolean checkValue(UnitDouble v)
    {
        return v != null && d_range.checkValue(d_unit == null ? v.getValueNoUnit() : v.getValue(d_unit));
    }

    @Override
    public String describeRange()
    {
        return d_unit == null ? d_range.describeRange() : d_range.describeRange() + " " + d_unit;
    }

    @Override
    public String toString() { return describeRange(); }
}
