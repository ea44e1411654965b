/* Stand-in for the thunderheadeng units layer: a line segment with a length unit. */
package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;

/**
 * Immutable 3D line segment whose six coordinates are all expressed in one unit; conversion
 * happens only when a value is read out.
 */
public class UnitLineSeg3D implements Serializable, Cloneable
{

    static final long serialVersionUID = 1L;

    public final Unit unit;
    public final double p1x, p1y, p1z;
    public final double p2x, p2y, p2z;

    public UnitLineSeg3D(double p1x, double p1y, double p1z, 
                         double p2x, double p2y, double p2z, 
                         Unit unit)
    {
        this.p1x = p1x;
        this.p1y = p1y;
        this.p1z = p1z;
        this.p2x = p2x;
        this.p2y = p2y;
        this.p2z = p2z;
        this.unit = unit;
    }

    public UnitLineSeg3D(Point3d p1, Point3d p2, Unit unit) 
    {
        this(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z , unit);
    }

    /**
     * Both endpoints are stored in p1's unit, so p2 is converted into that unit first.
     */
    public UnitLineSeg3D(UnitPoint3D p1, UnitPoint3D p2)
    { 
        this(p1.getPoint3dValue(p1.getUnit()), 
             p2.getPoint3dValue(p1.getUnit()), 
             p1.getUnit()); 
    }

    public UnitLineSeg3D(LineSeg3D s, Unit unit) { this(s.getP1(), s.getP2(), unit); }

    public Point3d getP1(Unit toUnit)
    {
        // Every coordinate goes through the same converter, so a read is a plain unit change of
        // each component, e.g. 2 with a converter scaling by 100 gives 200.
        Converter conversion = unit.getConverterTo(toUnit);
        return new Point3d(conversion.convert(p1x),
                           conversion.convert(p1y),
                           conversion.convert(p1z));
    }

    public Point3d getP2(Unit toUnit)
    {
        Converter conversion = unit.getConverterTo(toUnit);
        return new Point3d(conversion.convert(p2x),
                           conversion.convert(p2y),
                           conversion.convert(p2z));
    }

    public UnitPoint3D getP1() { return new UnitPoint3D(p1x, p1y, p1z, unit); }

    public UnitPoint3D getP2() { return new UnitPoint3D(p2x, p2y, p2z, unit); }

    public LineSeg3D getValue(Unit toUnit)
    {
        Converter conversion = unit.getConverterTo(toUnit);
        return new LineSeg3D(new Point3d(conversion.convert(p1x),
                                         conversion.convert(p1y),
                                         conversion.convert(p1z)), 
                             new Point3d(conversion.convert(p2x),
                                         conversion.convert(p2y),
                                         conversion.convert(p2z)));
    }

    /**
     * The transformed segment keeps the unit of the original endpoints, since both new points come
     * from getP1() and getP2().
     */
    public UnitLineSeg3D transform(Matrix4d xform)
    {
        UnitPoint3D newP1 = GeomUtil.xform(xform, getP1());
        UnitPoint3D newP2 = GeomUtil.xform(xform, getP2());    
        return new UnitLineSeg3D(newP1, newP2);
    }

    @Override
    public Object clone()
    {
        try
        {
            return (UnitLineSeg3D) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            assert false;
            return null;
        }
    }

    @Override
    public boolean equals(Object o)
    {

        // Equality compares endpoints as UnitPoint3D values, each paired with this segment's unit,
        // and does not reverse them: a segment from P to Q does not equal one from Q to P.
        if (!(o instanceof UnitLineSeg3D))
            return false;

        UnitLineSeg3D other = (UnitLineSeg3D) o;
        return (getP1().equals(other.getP1()) && getP2().equals(other.getP2()));
    }

    @Override
    public int hashCode()
    {
        // Must stay consistent with equals: it is built from the same two endpoint values that
        // equals compares.
        return -2089245877 + getP1().hashCode() + getP2().hashCode();
    }

    
    /**
     * The box is always computed and returned in metres, whatever unit the segment is stored in.
     */
    public UnitAABox getBounds() 
    { 
        AABox bounds = new AABox(); 
        getBounds(bounds, SI.METER); 
        return new UnitAABox(bounds, SI.METER); 
    }

    /**
     * Adds both endpoints to an existing box, so repeated calls grow one box across several
     * segments.
     */
    public void getBounds(AABox result, Unit unit)
    {
        result.add(getP1(unit), getP2(unit));
    }
}
