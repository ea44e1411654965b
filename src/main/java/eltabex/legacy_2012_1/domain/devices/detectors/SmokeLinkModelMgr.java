package eltabex.legacy_2012_1.domain.devices.detectors;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.devices.DeviceProp;

/** The smoke detector models of a 2012.1 model (FDS PROP records). */
public class SmokeLinkModelMgr extends Composite<DeviceProp>
{
	static final long serialVersionUID = 1L;

	public SmokeLinkModelMgr()
	{
		// Same DeviceProp type as the heat models, so only this manager tells them apart.
		super("Smoke detector models");
	}
}
