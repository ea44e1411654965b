package eltabex.legacy_2006_2.domain;

import java.util.Vector;

/** The Plot3D output of a 2006.2 model (FDS 4 PL3D record): up to five quantities. */
public class PL3DRecord extends AFDS4Record
{
	private static final long serialVersionUID = 1L;

	/** @param quantities the quantities, null for none */
	public PL3DRecord(Vector<String> quantities)
	{
		// All quantities go in one QUANTITIES field, in list order.
		setValue("QUANTITIES", quantities);
	}

	@Override
	public String getFDSType()
	{
		return "PL3D";
	}
}
