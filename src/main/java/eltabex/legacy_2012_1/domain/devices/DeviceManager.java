/*
 * Defines a composite of IPyroObject members that adds nothing to Composite but the fixed name
 * "Devices".
 */
package eltabex.legacy_2012_1.domain.devices;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;

/** The devices of a 2012.1 model. */
public class DeviceManager extends Composite<IPyroObject>
{
	/**
	 * Kept fixed so that serialized 2012.1 models still deserialize into this class.
	 */
	static final long serialVersionUID = 1L;

	public DeviceManager()
	{
		super("Devices");
	}
}
