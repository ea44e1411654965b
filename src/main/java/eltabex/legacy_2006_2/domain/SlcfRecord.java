package eltabex.legacy_2006_2.domain;

/** A slice output of a 2006.2 model (FDS 4 SLCF record). */
public class SlcfRecord extends AFDS4Record
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getFDSType()
	{
		return "SLCF";
	}
}
