package eltabex.legacy_2012_1.domain.hvac;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;

/** The HVAC systems of a 2012.1 model; their FDS records stay with the model's additional records. */
public class HvacList extends Composite<IPyroObject>
{
	/**
	 * Kept at 1 so HVAC lists saved earlier with this class still deserialize.
	 */
	static final long serialVersionUID = 1L;

	public HvacList()
	{
		super("HVAC systems");
	}
}
