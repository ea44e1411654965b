/*
 * Describes a plane perpendicular to the X, Y or Z axis by its axis, a position along that axis
 * and a normal sign, all set at construction. get() turns these into a general Plane3d whose
 * normal is the unit axis vector, flipped when pnormal is false. toString reports the position
 * converted from Geometry.LU into the caller's unit.
 */
package eltabex.domain.geom.plane;

import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * An Axis-Aligned plane
 */
public class AAPlane implements IPlane, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public static enum Axis {
		X,Y,Z
	}
	
	/**
	 * Axis of alignment
	 */
	public final Axis axis;
	/**
	 * Value of plane's location along <code>axis</code>
	 */
	public final double val;
	/**
	 * Plane normal direction is positive or negative
	 */
	public final boolean pnormal;
	
	public AAPlane(Axis axis, double val, boolean pnormal) {
		this.axis=axis;
		this.val=val;
		this.pnormal=pnormal;
	}
	
	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (o==this) { return true; }
		if (!(o instanceof AAPlane)) { return false; }
		AAPlane p=(AAPlane)o;
		return (p.axis==this.axis&&
				p.pnormal==this.pnormal&&
				p.val==this.val);
	}

	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Because equals compares with ==, 0.0 and -0.0 count as equal, but a boxed Double hashes
		// them differently, so both are mapped to 0.0 to keep their hashes equal too.
		return (0x23498fa^
					java.util.Objects.hash(this.axis,
											(this.val==0.0?0.0:this.val),
											this.pnormal));
	}

	
	/*
	 * @see eltabex.domain.geom.plane.IPlane#get()
	 */
	@Override
	public Plane3d get() {
		//flip along negative axis
		double s=(this.pnormal?1.0:-1.0);
		// Example: axis X, val 2 and pnormal false give s=-1 and d=2, so the coefficients are
		// (-1,0,0,2): the plane x=2 with its normal facing -X.
		double d=-s*this.val;
		
		switch (this.axis) {
			case X: return new Plane3d(s, 0.0, 0.0, d);
			case Y: return new Plane3d(0.0, s, 0.0, d);
			default: return new Plane3d(0.0, 0.0, s, d);
		}
	}

	/*
	 * @see eltabex.domain.geom.plane.IPlane#toString(org.jscience.physics.units.Unit)
	 */
	@Override
	public String toString(Unit u) {
		char psymbol=(this.pnormal?'+':'-');
		String n=String.format("%c%s", psymbol, this.axis);
		return String.format(Intl.intl("%s=%s, normal=%s"),
				this.axis.toString(),
				Global.format(UnitDouble.convert(this.val, Geometry.LU, u), u),
				n);
	}

}
