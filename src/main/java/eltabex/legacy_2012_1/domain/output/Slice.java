package eltabex.legacy_2012_1.domain.output;

import java.util.Objects;

import eltabex.legacy_2012_1.domain.ARecordObject;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;

/**
 * A slice output of a 2012.1 model (FDS SLCF): the quantity recorded and whether it is written;
 * {@link PlanarSlice} gives its place.
 */
public class Slice extends ARecordObject
{
	static final long serialVersionUID = 1L;

	private final IQuantity d_ref;
	private final boolean d_isActive;

	public Slice(IQuantity ref, boolean isActive)
	{
		super(null);
		d_ref = ref;
		d_isActive = isActive;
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
		// Null and other types are never equal to a slice.
		if (!(obj instanceof Slice))
			return false;
		Slice other = (Slice) obj;
		// Parameters count for equality but not for the hash. Equal slices still hash alike, since
		// the hash uses only the quantity and the active flag.
		return d_ref.equals(other.d_ref) && d_isActive == other.d_isActive && getParams().equals(other.getParams());
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_ref, d_isActive);
	}
}
