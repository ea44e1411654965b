package eltabex.legacy_2012_1.domain.devices.sprayers;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.devices.DeviceProp;

/** The spray models of a 2012.1 model (FDS PROP records). */
public class SprayModelMgr extends Composite<DeviceProp>
{
	static final long serialVersionUID = 1L;

	public SprayModelMgr()
	{
		// Spray models are DeviceProp records too, kept in their own list.
		super("Spray models");
	}
}
