package eltabex.legacy_2006_2.domain;

/** A thermocouple or point measurement of a 2006.2 model (FDS 4 THCP record). */
public class ThcpRecord extends AFDS4Record
{
	private static final long serialVersionUID = 1L;

	/**
	 * The FDS 4 record name of this record type.
	 */
	@Override
	public String getFDSType()
	{
		return "THCP";
	}
}
