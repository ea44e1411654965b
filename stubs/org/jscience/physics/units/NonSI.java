/* Stand-in for JScience 3's unit API (org.jscience.physics.units): hands on to JScience 4.3.1's javax.measure.unit.NonSI. */
package org.jscience.physics.units;

/** Units outside the SI. */
public final class NonSI
{
    private NonSI() {}

    /**
     * Only these fifteen units exist in this stub; the library's NonSI defines many more, such as
     * MILE and HOUR.
     */
    public static final Unit<?> FOOT = Unit.of(javax.measure.unit.NonSI.FOOT);
    public static final Unit<?> INCH = Unit.of(javax.measure.unit.NonSI.INCH);
    public static final Unit<?> YARD = Unit.of(javax.measure.unit.NonSI.YARD);
    public static final Unit<?> DEGREE_ANGLE = Unit.of(javax.measure.unit.NonSI.DEGREE_ANGLE);
    public static final Unit<?> PERCENT = Unit.of(javax.measure.unit.NonSI.PERCENT);
    public static final Unit<?> MINUTE = Unit.of(javax.measure.unit.NonSI.MINUTE);
    public static final Unit<?> ATMOSPHERE = Unit.of(javax.measure.unit.NonSI.ATMOSPHERE);
    public static final Unit<?> BAR = Unit.of(javax.measure.unit.NonSI.BAR);
    public static final Unit<?> POUND = Unit.of(javax.measure.unit.NonSI.POUND);
    public static final Unit<?> POUND_FORCE = Unit.of(javax.measure.unit.NonSI.POUND_FORCE);
    public static final Unit<?> RANKINE = Unit.of(javax.measure.unit.NonSI.RANKINE);
    public static final Unit<?> FAHRENHEIT = Unit.of(javax.measure.unit.NonSI.FAHRENHEIT);
    public static final Unit<?> GALLON_LIQUID_US = Unit.of(javax.measure.unit.NonSI.GALLON_LIQUID_US);
    public static final Unit<?> LITER = Unit.of(javax.measure.unit.NonSI.LITER);
    public static final Unit<?> ANGSTROM = Unit.of(javax.measure.unit.NonSI.ANGSTROM);
}
