/* Stand-in for JScience 3's unit API (org.jscience.physics.units): hands on to JScience 4.3.1's javax.measure.unit. */
package org.jscience.physics.units;

/** One of the independent SI units (metre, second, kilogram, kelvin, mole...). */
public class BaseUnit<Q> extends Unit<Q>
{
    static final long serialVersionUID = 1L;

    BaseUnit(javax.measure.unit.Unit<?> unit)
    {
        super(unit);
    }
}
