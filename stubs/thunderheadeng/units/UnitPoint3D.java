/* Stand-in for the thunderheadeng units layer: a 3D point with a length unit. */
package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;

/** Immutable 3D point whose coordinates share one unit. */
public class UnitPoint3D implements Serializable
{
    static final long serialVersionUID = 1L;

    private final double d_x, d_y, d_z;
    private final Unit<?> d_unit;

    public UnitPoint3D(double x, double y, double z, Unit<?> unit)
    {
        d_x = x;
        d_y = y;
        d_z = z;
        d_unit = unit;
    }

    public UnitPoint3D(Tuple3d p, Unit<?> unit) { this(p.x, p.y, p.z, unit); }

    /** The point of three values, all expressed in the unit of the first. */
    public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z)
    {
        this(x.getValueNoUnit(), y.getValue(x.getUnit()), z.getValue(x.getUnit()), x.getUnit());
    }

    public UnitPoint3D(UnitDouble[] xyz) { this(xyz[0], xyz[1], xyz[2]); }

    public Unit<?> getUnit() { return d_unit; }

    /** Coordinates in the point's own unit. */
    public double x() { return d_x; }
    public double y() { return d_y; }
    public double z() { return d_z; }

    public double x(Unit<?> u) { return UnitDouble.convert(d_x, d_unit, u); }
    public double y(Unit<?> u) { return UnitDouble.convert(d_y, d_unit, u); }
    public double z(Unit<?> u) { return UnitDouble.convert(d_z, d_unit, u); }

    public UnitDouble xu() { return new UnitDouble(d_x, d_unit); }
    public UnitDouble yu() { return new UnitDouble(d_y, d_unit); }
    public UnitDouble zu() { return new UnitDouble(d_z, d_unit); }

    public Point3d getPoint3dValue(Unit<?> u) { return new Point3d(x(u), y(u), z(u)); }

    public Point3d getValue(Unit<?> u) { return getPoint3dValue(u); }

    public Vector3d getVector3dValue(Unit<?> u) { return new Vector3d(x(u), y(u), z(u)); }

    /** This point expressed in the unit. */
    public UnitPoint3D convert(Unit<?> u) { return u.equals(d_unit) ? this : new UnitPoint3D(x(u), y(u), z(u), u); }

    /** The sum of the two points, in this point's unit. */
    public UnitPoint3D add(UnitPoint3D p)
    {
        return new UnitPoint3D(d_x + p.x(d_unit), d_y + p.y(d_unit), d_z + p.z(d_unit), d_unit);
    }

    /** Grows the box (kept in unit u) to hold this point. */
    public void add(AABox box, Unit<?> u) { box.add(getPoint3dValue(u)); }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof UnitPoint3D))
            return false;
        UnitPoint3D p = (UnitPoint3D) o;
        return Double.compare(d_x, p.d_x) == 0 && Double.compare(d_y, p.d_y) == 0
            && Double.compare(d_z, p.d_z) == 0 && d_unit.equals(p.d_unit);
    }

    @Override
    public int hashCode()
    {
        return ((Double.hashCode(d_x) * 31 + Double.hashCode(d_y)) * 31 + Double.hashCode(d_z)) * 31 + d_unit.hashCode();
    }

    @Override
    public String toString() { return "(" + xu() + ", " + yu() + ", " + zu() + ")"; }
}
