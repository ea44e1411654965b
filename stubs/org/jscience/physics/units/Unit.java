/* Stand-in for JScience 3's unit API (org.jscience.physics.units): hands on to JScience 4.3.1's javax.measure.unit. */
package org.jscience.physics.units;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.measure.converter.ConversionException;
import javax.measure.converter.MultiplyConverter;
import javax.measure.converter.UnitConverter;

/**
 * A unit of measure. Units are unique: equal units are the same instance, as in JScience 3.
 */
public class Unit<Q> implements Serializable
{
    static final long serialVersionUID = 1L;

    private static final Map<javax.measure.unit.Unit<?>, Unit<?>> s_instances = new HashMap<>();

    /** The unit of dimensionless numbers. */
    public static final Unit<?> ONE = of(javax.measure.unit.Unit.ONE);

    final javax.measure.unit.Unit<?> d_unit;

    Unit(javax.measure.unit.Unit<?> unit)
    {
        d_unit = unit;
    }

    /** The one wrapper of the given JScience 4 unit. */
    static synchronized Unit<?> of(javax.measure.unit.Unit<?> unit)
    {
        Unit<?> u = s_instances.get(unit);
        if (u == null)
        {
            u = unit instanceof javax.measure.unit.BaseUnit ? new BaseUnit<>(unit) : new Unit<>(unit);
            s_instances.put(unit, u);
        }
        return u;
    }

    /** Every unit made so far, the SI and non-SI constants included. */
    public static Collection<Unit<?>> getInstances()
    {
        SI.METER.hashCode();
        NonSI.FOOT.hashCode();
        synchronized (Unit.class)
        {
            return new ArrayList<>(s_instances.values());
        }
    }

    /** Parses a unit such as "m", "kg/m³" or "kJ/(kg·K)". */
    public static Unit<?> valueOf(CharSequence str)
    {
        return of(javax.measure.unit.Unit.valueOf(str));
    }

    public Unit<?> multiply(Unit<?> that) { return of(d_unit.times(that.d_unit)); }

    public Unit<?> divide(Unit<?> that) { return of(d_unit.divide(that.d_unit)); }

    public Unit<?> pow(int n) { return of(d_unit.pow(n)); }

    public Unit<?> root(int n) { return of(d_unit.root(n)); }

    /** The unit that is factor times this one. */
    public Unit<?> times(double factor) { return of(d_unit.times(factor)); }

    /** A unit equal to this system unit but printed with the given symbol. */
    public Unit<?> alternate(String symbol) { return of(d_unit.alternate(symbol)); }

    public Unit<?> getSystemUnit() { return of(d_unit.getStandardUnit()); }

    public boolean isCompatible(Unit<?> that) { return d_unit.isCompatible(that.d_unit); }

    /** This unit, printed and read with the given name from now on (such as "psi"). */
    public Unit<?> label(String name)
    {
        javax.measure.unit.UnitFormat.getInstance().label(d_unit, name);
        return this;
    }

    /**
     * Units with fractional exponents (such as L/(min·bar^½)) convert through their squares, which
     * JScience 4 does not do itself.
     * @throws ConversionException if the units are not compatible
     */
    public Converter getConverterTo(Unit<?> that)
    {
        try
        {
            return new Converter(d_unit.getConverterTo(that.d_unit));
        }
        catch (ConversionException e)
        {
            UnitConverter sq = d_unit.pow(2).getConverterTo(that.d_unit.pow(2));
            if (!sq.isLinear())
                throw e;
            double f = Math.sqrt(sq.convert(1.0));
            return new Converter(f == 1 ? UnitConverter.IDENTITY : new MultiplyConverter(f));
        }
    }

    @Override
    public boolean equals(Object o) { return o instanceof Unit && d_unit.equals(((Unit<?>) o).d_unit); }

    @Override
    public int hashCode() { return d_unit.hashCode(); }

    @Override
    public String toString() { return d_unit.toString(); }

    protected Object readResolve() { return of(d_unit); }
}
