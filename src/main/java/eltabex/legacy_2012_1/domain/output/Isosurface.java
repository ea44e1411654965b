package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.ARecordObject;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;

/**
 * An isosurface output of a 2012.1 model (FDS ISOF): the quantity and the values at which its
 * surfaces are drawn.
 */
public class Isosurface extends ARecordObject
{
	static final long serialVersionUID = 1L;

	private final IQuantity d_quantity;
	private final double[] d_values;

	public Isosurface(IQuantity quantity, double[] values)
	{
		// Isosurfaces are made without a name.
		super(null);
		d_quantity = quantity;
		// The values are copied in and out, so they never change after construction.
		d_values = values.clone();
	}

	public IQuantity getQuantity()
	{
		return d_quantity;
	}

	public double[] getValues()
	{
		return d_values.clone();
	}
}
