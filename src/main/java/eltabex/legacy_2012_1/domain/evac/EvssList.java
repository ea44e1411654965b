package eltabex.legacy_2012_1.domain.evac;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;

/** The evacuation speed sets of a 2012.1 model; their FDS records stay with the model's additional records. */
public class EvssList extends Composite<IPyroObject>
{
	/**
	 * Kept at 1 so speed set lists saved earlier with this class still deserialize.
	 */
	static final long serialVersionUID = 1L;

	public EvssList()
	{
		super("Evacuation speed sets");
	}
}
