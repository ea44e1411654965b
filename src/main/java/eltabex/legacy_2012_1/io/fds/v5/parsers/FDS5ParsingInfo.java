package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Collections;
import java.util.List;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.io.fds.FDSParsingInfo;

/** The state of one FDS 5 read into a 2012.1 model. */
public class FDS5ParsingInfo extends FDSParsingInfo
{
	public FDS5ParsingInfo(String file, PyroMod container)
	{
		super(file, container);
	}

	/** @return the models whose objects the records may refer to: the model filled */
	public List<PyroMod> getSourceContainers()
	{
		// Always just the model being filled.
		return Collections.singletonList(getContainer());
	}
}
