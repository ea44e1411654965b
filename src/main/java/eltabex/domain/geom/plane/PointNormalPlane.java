/*
 * Describes a plane by a point on it and a normal vector, and turns them into a Plane3d in get()
 * and into readable text in toString.
 */
package eltabex.domain.geom.plane;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Global;

public class PointNormalPlane implements IPlane, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public final Point3d point;
	public final Vector3d normal;
	

	/**
	 * Both references are kept rather than copied, so changing the passed Point3d or Vector3d
	 * later also changes this plane, its equality and its hash.
	 */
	public PointNormalPlane(Point3d point, Vector3d normal) {
		this.point=point;
		this.normal=normal;
	}

	@Override
	public boolean equals(Object o) {
		if (o==this) { return true; }
		if (!(o instanceof PointNormalPlane)) { return false; }
		PointNormalPlane p=(PointNormalPlane)o;
		return (p.point.equals(this.point)&&
				p.normal.equals(this.normal));
	}

	@Override
	public int hashCode() {
		return (0x92348FA+
				java.util.Objects.hash(this.point,
										this.normal));
	}

	@Override
	public Plane3d get() { 
		return new Plane3d(this.normal, this.point);
	}

	@Override
	public String toString(Unit unit) {
		// Only the point is converted from Geometry.LU into the given unit; the normal is a
		// direction, so it is printed unconverted.
		UnitPoint3D p=(new UnitPoint3D(this.point, Geometry.LU)).convert(unit);
		
		return String.format(Intl.intl("point=(%s, %s, %s) %s, normal=(%s, %s, %s)"),
				Global.format(p.x()),
				Global.format(p.y()),
				Global.format(p.z()),
				unit.toString(),
				Global.format(this.normal.x),
				Global.format(this.normal.y),
				Global.format(this.normal.z));
	}

}
