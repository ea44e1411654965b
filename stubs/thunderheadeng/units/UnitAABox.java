/* Stand-in for the thunderheadeng units layer: an axis-aligned box with a length unit. */
package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;

/** Immutable axis-aligned box whose corners share one unit. */
public class UnitAABox implements Serializable
{
    static final long serialVersionUID = 1L;

    private final UnitPoint3D d_min, d_max;

    /** The box spanned by two corners, kept in the unit of the first. */
    public UnitAABox(UnitPoint3D p1, UnitPoint3D p2)
    {
        Point3d a = p1.getPoint3dValue(p1.getUnit());
        Point3d b = p2.getPoint3dValue(p1.getUnit());
        d_min = new UnitPoint3D(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z), p1.getUnit());
        d_max = new UnitPoint3D(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z), p1.getUnit());
    }

    public UnitAABox(AABox box, Unit<?> unit)
    {
        this(box.getMin(), box.getMax(), unit);
    }

    /** The box spanned by two corners given in the unit. */
    public UnitAABox(Point3d p1, Point3d p2, Unit<?> unit)
    {
        this(new UnitPoint3D(p1, unit), new UnitPoint3D(p2, unit));
    }

    public UnitAABox(double minx, double miny, double minz, double maxx, double maxy, double maxz, Unit<?> unit)
    {
        this(new UnitPoint3D(minx, miny, minz, unit), new UnitPoint3D(maxx, maxy, maxz, unit));
    }

    public UnitPoint3D getMin() { return d_min; }

    public UnitPoint3D getMax() { return d_max; }

    public Point3d getMin(Unit<?> u) { return d_min.getPoint3dValue(u); }

    public Point3d getMax(Unit<?> u) { return d_max.getPoint3dValue(u); }

    public UnitPoint3D getCenter()
    {
        Unit<?> u = d_min.getUnit();
        return new UnitPoint3D((d_min.x() + d_max.x()) / 2, (d_min.y() + d_max.y()) / 2, (d_min.z() + d_max.z()) / 2, u);
    }

    /** The box in the given unit. */
    public AABox getValue(Unit<?> u) { return new AABox(getMin(u), getMax(u)); }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof UnitAABox && d_min.equals(((UnitAABox) o).d_min) && d_max.equals(((UnitAABox) o).d_max);
    }

    @Override
    public int hashCode() { return d_min.hashCode() * 31 + d_max.hashCode(); }

    @Override
    public String toString() { return "[" + d_min + " - " + d_max + "]"; }
}
