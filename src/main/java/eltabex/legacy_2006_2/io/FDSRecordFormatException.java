package eltabex.legacy_2006_2.io;

import eltabex.Intl;

/** An FDS 4 record that cannot be read, with the reason. */
public class FDSRecordFormatException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient: a deserialised exception has no record, and getRecord returns null.
	 */
	private final transient FDSInputRecord d_record;

	public FDSRecordFormatException(FDSInputRecord record, String message)
	{
		super(describe(record) + message);
		d_record = record;
	}

	public FDSRecordFormatException(FDSInputRecord record)
	{
		this(record, Intl.intl("The record is not valid."));
	}

	public FDSRecordFormatException(String message)
	{
		// No location prefix is added here.
		super(message);
		d_record = null;
	}

	/** @return the record, null if the error is not about one */
	public FDSInputRecord getRecord()
	{
		return d_record;
	}

	private static String describe(FDSInputRecord record)
	{
		if (record == null)
			return "";
		FDSInputRecordDebugInfo info = record.getDebugInfo();
		String where = info != null ? String.format(Intl.intl("%1$s, lines %2$d-%3$d: "), info.getFilename(), info.getStartLine(),
			info.getEndLine()) : "";
		return where + "&" + record.getType() + ": ";
	}
}
