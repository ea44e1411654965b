package eltabex.legacy_2006_2.io;

/** Where an FDS 4 record was read from: file, text, and first and last line. */
public class FDSInputRecordDebugInfo
{
	private final String d_filename;
	private final String d_text;
	private final int d_startLine;
	private final int d_endLine;

	/**
	 * FDSRecordFormatException reports startLine and endLine together as "lines start-end".
	 */
	public FDSInputRecordDebugInfo(String filename, String text, int startLine, int endLine)
	{
		d_filename = filename;
		d_text = text;
		d_startLine = startLine;
		d_endLine = endLine;
	}

	public String getFilename()
	{
		return d_filename;
	}

	/** @return the record's text between '&' and '/' */
	public String getOriginalText()
	{
		return d_text;
	}

	public int getStartLine()
	{
		return d_startLine;
	}

	public int getEndLine()
	{
		return d_endLine;
	}
}
