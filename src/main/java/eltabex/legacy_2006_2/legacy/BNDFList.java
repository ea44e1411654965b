package eltabex.legacy_2006_2.legacy;

import java.util.Hashtable;

/** The boundary output list of files before version 13: records by quantity, and whether output is on. */
public class BNDFList extends Hashtable
{
	/**
	 * A fixed serial ID keeps stored lists readable.
	 */
	private static final long serialVersionUID = 1L;

	private boolean d_bOutputEnabled = true;

	public boolean isOutputEnabled()
	{
		return d_bOutputEnabled;
	}
}
