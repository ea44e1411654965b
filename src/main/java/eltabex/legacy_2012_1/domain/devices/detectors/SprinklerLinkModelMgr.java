package eltabex.legacy_2012_1.domain.devices.detectors;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.devices.DeviceProp;

/** The sprinkler link models of a 2012.1 model (FDS PROP records). */
public class SprinklerLinkModelMgr extends Composite<DeviceProp>
{
	static final long serialVersionUID = 1L;

	public SprinklerLinkModelMgr()
	{
		// A DeviceProp held here counts as a sprinkler link model by this list alone.
		super("Sprinkler link models");
	}
}
