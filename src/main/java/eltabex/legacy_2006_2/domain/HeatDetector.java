package eltabex.legacy_2006_2.domain;

/** A heat detector of a 2006.2 model (FDS 4 HEAT record). */
public class HeatDetector extends AFDS4Record
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getFDSType()
	{
		// Every heat detector is written as a HEAT record.
		return "HEAT";
	}
}
