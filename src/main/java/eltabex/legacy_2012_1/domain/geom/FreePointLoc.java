package eltabex.legacy_2012_1.domain.geom;

import java.io.Serializable;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.geom.Geometry;
import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Where a free-standing device of a 2012.1 model sits: its point, the direction it faces (FDS
 * ORIENTATION) and its rotation about that direction (FDS ROTATION). Immutable.
 */
public final class FreePointLoc implements Serializable, ILegacy_2012_1
{
	static final long serialVersionUID = 1L;

	public final UnitPoint3D d_location;
	public final Vector3d d_orientation;
	public final UnitDouble d_rotation;

	public FreePointLoc(UnitPoint3D location, Vector3d orientation, UnitDouble rotation)
	{
		d_location = location;
		d_orientation = new Vector3d(orientation);
		d_rotation = rotation;
	}

	/** @return the placement of the device's geometry, which is modelled at the origin facing down */
	public Matrix4d toTransform()
	{
		return placement(d_location, d_orientation, d_rotation);
	}

	/**
	 * @return the matrix that turns geometry facing down (-z) by rotation about that direction, then
	 *         turns it to face facing, then moves it to location
	 */
	static Matrix4d placement(UnitPoint3D location, Vector3d facing, UnitDouble rotation)
	{
		// The device geometry is modelled facing -z.
		Vector3d down = new Vector3d(0, 0, -1);
		Vector3d to = Util3D.normalize(facing);
		Vector3d axis = Util3D.cross(down, to);
		Matrix4d m = new Matrix4d();
		// When facing is parallel to -z, the cross product is zero and gives no axis. Then the
		// turn is half a turn about x for +z, or none. Example: facing (1,0,0) gives axis (0,-1,0)
		// and a turn of 90°.
		if (axis.length() > 1e-12)
			m.set(new AxisAngle4d(axis, down.angle(to)));
		else
			m.set(new AxisAngle4d(1, 0, 0, to.z > 0 ? Math.PI : 0));
		Matrix4d spin = new Matrix4d();
		spin.set(new AxisAngle4d(down, rotation.getValue(SI.RADIAN)));
		// m = turn * spin, so the spin about -z is applied first, before the turn to face the
		// direction.
		m.mul(spin);
		// The translation is given in Geometry.LU. setTranslation leaves the rotation part as it
		// is.
		m.setTranslation(new Vector3d(location.getPoint3dValue(Geometry.LU)));
		return m;
	}

	/** @return this location moved by the matrix (the orientation turns with it) */
	public FreePointLoc transform(Matrix4d m)
	{
		eltabex.domain.geom.FreePointLoc moved = fromLegacy(null).transform(m);
		return new FreePointLoc(moved.d_location, moved.d_orientation, moved.d_rotation);
	}

	@Override
	public eltabex.domain.geom.FreePointLoc fromLegacy(LegacyDictionary_2012_1 dict)
	{
		return new eltabex.domain.geom.FreePointLoc(d_location, d_orientation, d_rotation);
	}
}
