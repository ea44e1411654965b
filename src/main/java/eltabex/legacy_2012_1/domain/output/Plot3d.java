package eltabex.legacy_2012_1.domain.output;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eltabex.legacy_2012_1.domain.APyroObject;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;

/**
 * The Plot3D output of a 2012.1 model: the quantities (up to five) of the Plot3D files FDS writes
 * (DUMP PLOT3D_QUANTITY).
 */
public class Plot3d extends APyroObject
{
	static final long serialVersionUID = 1L;

	private final List<IQuantity> d_quantities = new ArrayList<>();

	public void add(IQuantity quantity)
	{
		// Duplicates are kept. The list order is the order of the Plot3D quantities.
		d_quantities.add(quantity);
		changedEvt();
	}

	public List<IQuantity> getQuantities()
	{
		// This is a read-only view, so every change goes through add and fires the change event.
		return Collections.unmodifiableList(d_quantities);
	}
}
