package eltabex.legacy_2006_2.domain;

/** A smoke detector of a 2006.2 model (FDS 4 SMOD record). */
public class SmodRecord extends AFDS4Record
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getFDSType()
	{
		return "SMOD";
	}
}
