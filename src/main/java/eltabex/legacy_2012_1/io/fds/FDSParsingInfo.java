package eltabex.legacy_2012_1.io.fds;

import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParseWarning;
import eltabex.legacy_2012_1.PyroMod;

/**
 * The state of one FDS read into a 2012.1 model: the file, the model filled, and the result with
 * its warnings.
 */
public class FDSParsingInfo
{
	private final String d_file;
	private final PyroMod d_container;
	/**
	 * One result per read, whose report collects every warning of the read.
	 */
	private final FDSParseResult d_result = new FDSParseResult();

	public FDSParsingInfo(String file, PyroMod container)
	{
		d_file = file;
		d_container = container;
	}

	/** @return the file read, null for text not read from a file */
	public String getFile()
	{
		return d_file;
	}

	public PyroMod getContainer()
	{
		return d_container;
	}

	public FDSParseResult getParseResult()
	{
		return d_result;
	}

	/**
	 * Wraps the record, the message and the action taken into an FDSParseWarning of the result.
	 */
	public void addWarning(FDSParseRecord rec, String warning, String action)
	{
		d_result.warningReport.addWarning(new FDSParseWarning(rec, warning, action));
	}
}
