package eltabex.legacy_2012_1.domain.zones;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;

/** The pressure zones of a 2012.1 model; their FDS records stay with the model's additional records. */
public class ZoneMgr extends Composite<IPyroObject>
{
	/**
	 * Kept at 1 so pressure zone lists saved earlier with this class still deserialize.
	 */
	static final long serialVersionUID = 1L;

	public ZoneMgr()
	{
		super("Pressure zones");
	}
}
