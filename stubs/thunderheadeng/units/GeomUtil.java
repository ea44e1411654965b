/* Stand-in for the thunderheadeng units layer: geometry helpers for points with units. */
package thunderheadeng.units;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

/** Geometry helpers for points with units. */
public final class GeomUtil
{
    private GeomUtil() {}

    /** The two corners reordered so that [0] holds the minima and [1] the maxima, in p1's unit. */
    public static UnitPoint3D[] rectify(UnitPoint3D p1, UnitPoint3D p2)
    {
        Unit<?> u = p1.getUnit();
        Point3d a = p1.getPoint3dValue(u);
        Point3d b = p2.getPoint3dValue(u);
        return new UnitPoint3D[] {
            new UnitPoint3D(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z), u),
            new UnitPoint3D(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z), u) };
    }

    /** The point transformed by the matrix, which works in the point's unit. */
    public static UnitPoint3D xform(Matrix4d m, UnitPoint3D p)
    {
        Point3d pt = p.getPoint3dValue(p.getUnit());
        m.transform(pt);
        return new UnitPoint3D(pt, p.getUnit());
    }
}
