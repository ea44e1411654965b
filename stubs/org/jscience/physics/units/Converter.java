/* Stand-in for JScience 3's unit API (org.jscience.physics.units): hands on to JScience 4.3.1's javax.measure.converter. */
package org.jscience.physics.units;

import java.io.Serializable;

import javax.measure.converter.UnitConverter;

/** Converts values from one unit to another. */
public class Converter implements Serializable
{
    static final long serialVersionUID = 1L;

    private final UnitConverter d_conv;

    Converter(UnitConverter conv)
    {
        d_conv = conv;
    }

    public double convert(double x) { return d_conv.convert(x); }

    public Converter inverse() { return new Converter(d_conv.inverse()); }
}
