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
 * Where a device on a solid surface sits: its point, the normal of the face it is on (FDS IOR) and
 * its rotation (FDS ROTATION). Immutable.
 */
public final class AttachedPointLoc implements Serializable {
	static final long serialVersionUID = 1L;

	public final UnitPoint3D d_location;
	public final Vector3d d_faceNormal;
	public final UnitDouble d_rotation;

	/** At the origin, on an upward face, not rotated. */
	public AttachedPointLoc() {
		// An upward face has normal (0, 0, 1).
		this(new UnitPoint3D(0, 0, 0, Geometry.LU), new Vector3d(0, 0, 1), new UnitDouble(0, NonSI.DEGREE_ANGLE));
	}

	public AttachedPointLoc(UnitPoint3D location, Vector3d faceNormal, UnitDouble rotation) {
		d_location = location;
		// Copied because Vector3d is mutable. The field is public, so callers must not change it
		// either.
		d_faceNormal = new Vector3d(faceNormal);
		d_rotation = rotation;
	}

	/** The same point as a free location, facing along the face normal. */
	public FreePointLoc toFreePoint() {
		// The face normal becomes the orientation, so a device on a floor faces up.
		return new FreePointLoc(d_location, d_faceNormal, d_rotation);
	}

	/** This location moved to p (in model length units). */
	public AttachedPointLoc setLoc(Point3d p) {
		return new AttachedPointLoc(new UnitPoint3D(p, Geometry.LU), d_faceNormal, d_rotation);
	}

	/** This location moved by the matrix (the normal turns with it). */
	public AttachedPointLoc transform(Matrix4d m) {
		Point3d p = d_location.getPoint3dValue(Geometry.LU);
		m.transform(p);
		Vector3d n = new Vector3d(d_faceNormal);
		// Matrix4d.transform on a Vector3d ignores translation, so only rotation and scale act on
		// the normal.
		m.transform(n);
		// A zero normal is left as it is, because normalizing it would give NaN.
		if (n.lengthSquared() > 0)
			n.normalize();
		// The rotation is carried over unchanged even when the matrix turns the point.
		return new AttachedPointLoc(new UnitPoint3D(p, Geometry.LU), n, d_rotation);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof AttachedPointLoc))
			return false;
		AttachedPointLoc l = (AttachedPointLoc) o;
		// Vector3d.equals is exact, so normals that differ only by rounding are unequal.
		return theUtil.equal(d_location, l.d_location) && d_faceNormal.equals(l.d_faceNormal) && theUtil.equal(d_rotation, l.d_rotation);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares.
		return (theUtil.hashCode(d_location) * 31 + d_faceNormal.hashCode()) * 31 + theUtil.hashCode(d_rotation);
	}
}
