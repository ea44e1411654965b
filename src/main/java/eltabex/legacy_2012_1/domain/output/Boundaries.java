package eltabex.legacy_2012_1.domain.output;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.domain.CustomFDSProps;
import eltabex.legacy_2012_1.domain.APyroObject;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;

/**
 * The boundary outputs of a 2012.1 model (FDS BNDF): the quantities recorded on solid surfaces,
 * each with the other parameters of its record.
 */
public class Boundaries extends APyroObject
{
	static final long serialVersionUID = 1L;

	private final Map<IQuantity, CustomFDSProps> d_quantities = new LinkedHashMap<>();

	public void add(IQuantity quantity, CustomFDSProps params)
	{
		// A quantity added again gets the new parameters but keeps its first place.
		d_quantities.put(quantity, params);
		changedEvt();
	}

	public Map<IQuantity, CustomFDSProps> getQuantities()
	{
		// This is a read-only view, so changes go through add and fire the change event.
		return Collections.unmodifiableMap(d_quantities);
	}
}
