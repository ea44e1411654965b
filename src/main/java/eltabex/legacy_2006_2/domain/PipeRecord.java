package eltabex.legacy_2006_2.domain;

import thunderheadeng.units.UnitDouble;

/** The sprinkler pipe of a 2006.2 model (FDS 4 PIPE record): delay and pressure. */
public class PipeRecord extends AFDS4Record
{
	private static final long serialVersionUID = 1L;

	/** @param pressure the pipe pressure, null for FDS's */
	public PipeRecord(UnitDouble delay, UnitDouble pressure)
	{
		setValue("DELAY", delay);
		setValue("PRESSURE", pressure);
	}

	@Override
	public String getFDSType()
	{
		return "PIPE";
	}
}
