package eltabex.domain.geom;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import eltabex.geom.Geometry;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

/**
 * Where a free-standing device sits: its point, the direction it faces (FDS ORIENTATION) and its
 * rotation about that direction (FDS ROTATION). Immutable.
 */
public final class FreePointLoc implements Serializable {
	static final long serialVersionUID = 1L;

	public final UnitPoint3D d_location;
	public final Vector3d d_orientation;
	public final UnitDouble d_rotation;

	/** At the origin, facing down, not rotated (the FDS defaults). */
	public FreePointLoc() {
		// Facing down is the orientation (0, 0, -1).
		this(new UnitPoint3D(0, 0, 0, Geometry.LU));
	}

	public FreePointLoc(UnitPoint3D location) {
		this(location, new Vector3d(0, 0, -1), new UnitDouble(0, NonSI.DEGREE_ANGLE));
	}

	public FreePointLoc(UnitPoint3D location, Vector3d orientation, UnitDouble rotation) {
		d_location = location;
		// Copied because Vector3d is mutable. The field is public, so callers must not change it
		// either.
		d_orientation = new Vector3d(orientation);
		d_rotation = rotation;
	}

	/** This location moved to p (in model length units). */
	public FreePointLoc setLoc(Point3d p) {
		return new FreePointLoc(new UnitPoint3D(p, Geometry.LU), d_orientation, d_rotation);
	}

	/** This location moved by the matrix (the orientation turns with it). */
	public FreePointLoc transform(Matrix4d m) {
		Point3d p = d_location.getPoint3dValue(Geometry.LU);
		m.transform(p);
		Vector3d v = new Vector3d(d_orientation);
		// Matrix4d.transform on a Vector3d ignores translation, so only rotation and scale act on
		// the orientation.
		m.transform(v);
		// A zero orientation is left as it is, because normalizing it would give NaN.
		if (v.lengthSquared() > 0)
			v.normalize();
		return new FreePointLoc(new UnitPoint3D(p, Geometry.LU), v, d_rotation);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof FreePointLoc))
			return false;
		FreePointLoc l = (FreePointLoc) o;
		// Vector3d.equals is exact, so orientations that differ only by rounding are unequal.
		return theUtil.equal(d_location, l.d_location) && d_orientation.equals(l.d_orientation) && theUtil.equal(d_rotation, l.d_rotation);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares.
		return (theUtil.hashCode(d_location) * 31 + d_orientation.hashCode()) * 31 + theUtil.hashCode(d_rotation);
	}
}
