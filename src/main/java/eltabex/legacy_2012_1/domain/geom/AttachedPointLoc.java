package eltabex.legacy_2012_1.domain.geom;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Where a device of a 2012.1 model sits on a face: its point, the face's normal (the way the device
 * faces) and its rotation about that normal. Immutable.
 */
public final class AttachedPointLoc implements Serializable, ILegacy_2012_1
{
	static final long serialVersionUID = 1L;

	public final UnitPoint3D d_location;
	public final Vector3d d_faceNormal;
	public final UnitDouble d_rotation;

	public AttachedPointLoc(UnitPoint3D location, Vector3d faceNormal, UnitDouble rotation)
	{
		d_location = location;
		// The vector is mutable, so it is copied to keep this location immutable.
		d_faceNormal = new Vector3d(faceNormal);
		d_rotation = rotation;
	}

	/** @return the placement of the device's geometry, which is modelled at the origin facing down */
	public Matrix4d toTransform()
	{
		// This uses the same placement as a free device, with the face normal as the facing
		// direction.
		return FreePointLoc.placement(d_location, d_faceNormal, d_rotation);
	}

	/** @return this location moved by the matrix (the normal turns with it) */
	public AttachedPointLoc transform(Matrix4d m)
	{
		// fromLegacy does not use its dictionary here, so null is passed. The move itself is done
		// by the current class.
		eltabex.domain.geom.AttachedPointLoc moved = fromLegacy(null).transform(m);
		return new AttachedPointLoc(moved.d_location, moved.d_faceNormal, moved.d_rotation);
	}

	@Override
	public eltabex.domain.geom.AttachedPointLoc fromLegacy(LegacyDictionary_2012_1 dict)
	{
		return new eltabex.domain.geom.AttachedPointLoc(d_location, d_faceNormal, d_rotation);
	}
}
