/* Stand-in for JScience 3's unit API (org.jscience.physics.units): hands on to JScience 4.3.1's javax.measure.unit.SI. */
package org.jscience.physics.units;

/** The SI units and prefixes. */
public final class SI
{
    private SI() {}

    public static final BaseUnit<?> METER = (BaseUnit<?>) Unit.of(javax.measure.unit.SI.METRE);
    public static final BaseUnit<?> SECOND = (BaseUnit<?>) Unit.of(javax.measure.unit.SI.SECOND);
    public static final BaseUnit<?> KILOGRAM = (BaseUnit<?>) Unit.of(javax.measure.unit.SI.KILOGRAM);
    public static final BaseUnit<?> KELVIN = (BaseUnit<?>) Unit.of(javax.measure.unit.SI.KELVIN);
    public static final BaseUnit<?> MOLE = (BaseUnit<?>) Unit.of(javax.measure.unit.SI.MOLE);
    public static final Unit<?> GRAM = Unit.of(javax.measure.unit.SI.GRAM);
    public static final Unit<?> CELSIUS = Unit.of(javax.measure.unit.SI.CELSIUS);
    public static final Unit<?> JOULE = Unit.of(javax.measure.unit.SI.JOULE);
    public static final Unit<?> WATT = Unit.of(javax.measure.unit.SI.WATT);
    public static final Unit<?> PASCAL = Unit.of(javax.measure.unit.SI.PASCAL);
    public static final Unit<?> NEWTON = Unit.of(javax.measure.unit.SI.NEWTON);
    public static final Unit<?> RADIAN = Unit.of(javax.measure.unit.SI.RADIAN);

    /**
     * This stub offers just four prefixes and thirteen units; the library's SI also has units such
     * as AMPERE and prefixes such as MEGA.
     */
    @SuppressWarnings("unchecked")
    public static <Q> Unit<Q> KILO(Unit<Q> unit) { return (Unit<Q>) Unit.of(javax.measure.unit.SI.KILO(unit.d_unit)); }

    @SuppressWarnings("unchecked")
    public static <Q> Unit<Q> CENTI(Unit<Q> unit) { return (Unit<Q>) Unit.of(javax.measure.unit.SI.CENTI(unit.d_unit)); }

    @SuppressWarnings("unchecked")
    public static <Q> Unit<Q> MILLI(Unit<Q> unit) { return (Unit<Q>) Unit.of(javax.measure.unit.SI.MILLI(unit.d_unit)); }

    @SuppressWarnings("unchecked")
    public static <Q> Unit<Q> MICRO(Unit<Q> unit) { return (Unit<Q>) Unit.of(javax.measure.unit.SI.MICRO(unit.d_unit)); }
}
