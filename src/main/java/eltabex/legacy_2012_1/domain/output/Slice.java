package eltabex.legacy_2012_1.domain.output;

import java.util.Objects;

import eltabex.legacy_2012_1.domain.ARecordObject;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;

import thunderheadeng.units.UnitDouble;

/**
 * A planar slice output of a 2012.1 model (FDS SLCF with PBX, PBY or PBZ): the axis (0, 1, 2 for
 * x, y, z), the location along it, the quantity recorded and whether it is written.
 */
public class Slice extends ARecordObject
{
	static final long serialVersionUID = 1L;

	private final int d_plane;
	private final UnitDouble d_location;
	private final IQuantity d_ref;
	private final boolean d_isActive;

	public Slice(int plane, UnitDouble location, IQuantity ref, boolean isActive)
	{
		super(null);
		d_plane = plane;
		d_location = location;
		d_ref = ref;
		d_isActive = isActive;
	}

	public int getPlane()
	{
		return d_plane;
	}

	public UnitDouble getLocation()
	{
		return d_location;
	}

	public IQuantity getQuantity()
	{
		return d_ref;
	}

	public boolean isActive()
	{
		return d_isActive;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Slice))
			return false;
		Slice other = (Slice) obj;
		return d_plane == other.d_plane && d_location.equals(other.d_location) && d_ref.equals(other.d_ref)
			&& d_isActive == other.d_isActive && getParams().equals(other.getParams());
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_plane, d_location, d_ref, d_isActive);
	}
}
