/* Stand-in for the thunderheadeng units layer: a 2D point with a length unit. */
package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point2d;

import org.jscience.physics.units.Unit;

/** Immutable 2D point whose coordinates share one unit. */
public class UnitPoint2D implements Serializable
{
    static final long serialVersionUID = 1L;

    private final double d_x, d_y;
    private final Unit<?> d_unit;

    public UnitPoint2D(double x, double y, Unit<?> unit)
    {
        d_x = x;
        d_y = y;
        d_unit = unit;
    }

    public Point2d getP2dValue(Unit<?> u)
    {
        return new Point2d(UnitDouble.convert(d_x, d_unit, u), UnitDouble.convert(d_y, d_unit, u));
    }

    @Override
    public String toString() { return "(" + new UnitDouble(d_x, d_unit) + ", " + new UnitDouble(d_y, d_unit) + ")"; }
}
