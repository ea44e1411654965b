/* Stand-in for JScience 3's unit API (org.jscience.physics.units): hands on to JScience 4.3.1's javax.measure.unit.NonSI. */
package org.jscience.physics.units;

/** Units outside the SI. */
public final class NonSI
{
    private NonSI() {}

    public static final Unit<?> FOOT = Unit.of(javax.measure.unit.NonSI.FOOT);
    public static final Unit<?> INCH = Unit.of(javax.measure.unit.NonSI.INCH);
    public static final Unit<?> YARD = Unit.of(javax.measure.unit.NonSI.YARD);
    public static final Unit<?> DEGREE_ANGLE = Unit.of(javax.measure.unit.NonSI.DEGREE_ANGLE);
    public static final Unit<?> PERCENT = Unit.of(javax.measure.unit.NonSI.PERCENT);
    public static final Unit<?> MINUTE = Unit.of(javax.measure.unit.NonSI.MINUTE);
    public static final Unit<?> ATMOSPHERE = Unit.of(javax.measure.unit.NonSI.ATMOSPHERE);
    public static final Unit<?> BAR = Unit.of(javax.measure.unit.NonSI.BAR);
}
