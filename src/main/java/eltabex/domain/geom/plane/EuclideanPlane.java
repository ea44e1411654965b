package eltabex.domain.geom.plane;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.theUtil;

/**
 * The most common way to represent a plane in GLSL and
 * most vector libraries.  This form is a little less amenable
 * to editing, since the normal is not identified as a vector and
 * is not guaranteed to be normalized.
 * <code>normal.x*x+normal.y*y+normal.z*z+w=0</code>
 */
public class EuclideanPlane implements IPlane, java.io.Serializable {

	private static final long serialVersionUID = 1L;
	
	public final double x;
	public final double y;
	public final double z;
	public final double w;
	
	public EuclideanPlane(double x, double y, double z, double w) {
		this.x=x;
		this.y=y;
		this.z=z;
		this.w=w;
	}

	@Override
	public boolean equals(Object o) {
		if (o==this) { return true; }
		if (!(o instanceof EuclideanPlane)) { return false; }
		EuclideanPlane p=(EuclideanPlane)o;
		// Coefficients are compared exactly, so scaled copies of the same plane compare unequal.
		return (p.x==this.x&&
				p.y==this.y&&
				p.z==this.z&&
				p.w==this.w);
	}

	@Override
	public int hashCode() {
		return (0x398fad23^
				(theUtil.hashCode(this.x==0.0?0.0:this.x)+
						theUtil.hashCode(this.y==0.0?0.0:this.y)+
						theUtil.hashCode(this.z==0.0?0.0:this.z)+
						theUtil.hashCode(this.w==0.0?0.0:this.w)));
	}

	/**
	 * The stored coefficients are not scaled; only the returned plane has a normalized normal, so
	 * (2,0,0,-4) and (1,0,0,-2) give the same plane but are not equal.
	 */
	@Override
	public Plane3d get() {
		//return a plane with a normalized normal vector
		return (new Plane3d(this.x, this.y, this.z, this.w)).normalize();
	}

	private static String format(double d, Unit u) {
		return Global.format(UnitDouble.convert(d, Geometry.LU, u), u);
	}
	@Override
	public String toString(Unit u) {
		// Only w carries a length and is converted to the given unit; x, y and z are direction
		// components with no unit.
		return String.format("%s, %s, %s, %s", 
				Global.format(this.x),
				Global.format(this.y),
				Global.format(this.z),
				format(this.w, u));
	}

}
