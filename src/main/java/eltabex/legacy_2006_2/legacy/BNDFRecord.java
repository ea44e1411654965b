package eltabex.legacy_2006_2.legacy;

import java.io.Serializable;

/** The boundary output record of older files, kept for its further fields. */
public final class BNDFRecord
{
	/**
	 * Private and never called here; the class only holds ExtraParam.
	 */
	private BNDFRecord()
	{
	}

	/** A further field of a boundary record (name and value). */
	public static class ExtraParam implements Serializable
	{
		/**
		 * Must stay unchanged for stored parameters to read.
		 */
		private static final long serialVersionUID = -3787083572685316498L;

		private String d_name;
		private Object d_value;
	}
}
