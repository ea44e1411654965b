package eltabex.legacy_2012_1.domain.devices;

import eltabex.legacy_2012_1.domain.ARecordObject;

/**
 * A device property of a 2012.1 model (FDS PROP): the link, detector or spray model that devices
 * refer to by name.
 */
public class DeviceProp extends ARecordObject
{
	static final long serialVersionUID = 1L;

	public DeviceProp(String name)
	{
		// Only the name is modelled. PROP parameters stay in the inherited params.
		super(name);
	}
}
