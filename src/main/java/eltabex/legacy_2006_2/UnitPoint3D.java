/*
 * Stores a point's three numbers with a unit, and converts to a caller's unit only when a
 * coordinate or point is read. The state is mutable: setUnit relabels the numbers, and set copies
 * another point's numbers and unit in place. equals works through the same conversion, while
 * toString shows each coordinate with its unit.
 */
package eltabex.legacy_2006_2;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.thunderheadeng.scene3d.Point3D;

import thunderheadeng.units.UnitDouble;

/**
 * A point of a 2006.2 model with its unit; the unit can be changed in place (keeping the numbers).
 */
public class UnitPoint3D implements Serializable, Cloneable
{
	static final long serialVersionUID = 1L;

	private double d_x, d_y, d_z;
	private Unit d_unit;

	public UnitPoint3D(double x, double y, double z, Unit unit)
	{
		d_x = x;
		d_y = y;
		d_z = z;
		d_unit = unit;
	}

	public UnitPoint3D(Tuple3d p, Unit unit)
	{
		this(p.x, p.y, p.z, unit);
	}

	/** @return the point of a file before version 17 */
	public static UnitPoint3D fromLegacy(eltabex.legacy_2006_2.legacy.v17.UnitPoint3D legacy)
	{
		return new UnitPoint3D(legacy.x(), legacy.y(), legacy.z(), legacy.getUnit());
	}

	public Unit getUnit()
	{
		return d_unit;
	}

	/** Gives the numbers another unit, without converting them. */
	public void setUnit(Unit unit)
	{
		// For example, (1, 2, 3) in metres becomes (1, 2, 3) in feet; nothing is rescaled.
		d_unit = unit;
	}

	/** Takes the coordinates and unit of another point. */
	public void set(UnitPoint3D p)
	{
		d_x = p.d_x;
		d_y = p.d_y;
		d_z = p.d_z;
		d_unit = p.d_unit;
	}

	public double x(Unit unit)
	{
		// Each read converts from the stored unit, so the stored numbers never change.
		return UnitDouble.convert(d_x, d_unit, unit);
	}

	public double y(Unit unit)
	{
		return UnitDouble.convert(d_y, d_unit, unit);
	}

	public double z(Unit unit)
	{
		return UnitDouble.convert(d_z, d_unit, unit);
	}

	public UnitDouble xu()
	{
		return new UnitDouble(d_x, d_unit);
	}

	public UnitDouble yu()
	{
		return new UnitDouble(d_y, d_unit);
	}

	public UnitDouble zu()
	{
		return new UnitDouble(d_z, d_unit);
	}

	public Point3D getValue(Unit unit)
	{
		return new Point3D(x(unit), y(unit), z(unit));
	}

	public Point3d getPoint3dValue(Unit unit)
	{
		return new Point3d(x(unit), y(unit), z(unit));
	}

	public Vector3d getVector3dValue(Unit unit)
	{
		return new Vector3d(x(unit), y(unit), z(unit));
	}

	@Override
	public Object clone()
	{
		try {
			// Object.clone copies the doubles and shares the same Unit object.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof UnitPoint3D))
			return false;
		UnitPoint3D p = (UnitPoint3D) o;
		// Converts this point into p's unit and compares the doubles exactly. Points in different
		// units are equal only if the conversion reproduces p's numbers exactly.
		return x(p.d_unit) == p.d_x && y(p.d_unit) == p.d_y && z(p.d_unit) == p.d_z;
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(d_x) * 31 * 31 + Double.hashCode(d_y) * 31 + Double.hashCode(d_z);
	}

	@Override
	public String toString()
	{
		return "(" + xu() + ", " + yu() + ", " + zu() + ")";
	}
}
