package eltabex.legacy_2012_1.domain.devices;

import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.domain.ARecordObject;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * A device of a 2012.1 model (FDS DEVC): at a point (with orientation and rotation) or over a box,
 * measuring a quantity and/or working by a device property.
 */
public class Device extends ARecordObject
{
	static final long serialVersionUID = 1L;

	/**
	 * By the constructor contract, a device has a location or a box, with the other null. Both are
	 * stored exactly as passed.
	 */
	private final UnitPoint3D d_location;
	/**
	 * The Vector3d is stored and returned as is. Being mutable, a change made through
	 * getOrientation alters this device.
	 */
	private final Vector3d d_orientation;
	private final UnitDouble d_rotation;
	private final AABoxGeom d_box;
	/**
	 * Quantity and property may both be set. A null quantity leaves the quantity to the property.
	 */
	private final IQuantity d_quantity;
	private final DeviceProp d_prop;

	/**
	 * @param location    the point, or null for a device over a box
	 * @param orientation the direction it faces, null for the default (down)
	 * @param rotation    the rotation about that direction, null for none
	 * @param box         the box, or null for a device at a point
	 * @param quantity    the quantity measured, null if the property gives it
	 * @param prop        the device property, null for none
	 */
	public Device(String name, UnitPoint3D location, Vector3d orientation, UnitDouble rotation, AABoxGeom box,
		IQuantity quantity, DeviceProp prop)
	{
		super(name);
		d_location = location;
		d_orientation = orientation;
		d_rotation = rotation;
		d_box = box;
		d_quantity = quantity;
		d_prop = prop;
	}

	public UnitPoint3D getLocation()
	{
		return d_location;
	}

	public Vector3d getOrientation()
	{
		return d_orientation;
	}

	public UnitDouble getRotation()
	{
		return d_rotation;
	}

	public AABoxGeom getBox()
	{
		return d_box;
	}

	public IQuantity getQuantity()
	{
		return d_quantity;
	}

	public DeviceProp getProp()
	{
		return d_prop;
	}
}
