package eltabex.legacy_2006_2.domain;

/** The radiation parameters of a 2006.2 model (FDS 4 RADI record). */
public class RadiRecord extends AFDS4Record
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getFDSType()
	{
		return "RADI";
	}
}
