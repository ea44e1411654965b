package eltabex.io.fds.test;

import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import eltabex.io.fds.FDSGrammar;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSWarningReport;

/**
 * Base for tests that read FDS text: turns a string into records by a given grammar.
 */
public abstract class ParseTest extends TestCase
{
	/**
	 * Record specs keyed by name, fixed by the subclass, so every parse in one test class follows
	 * one version's rules.
	 */
	private final Map<String, FDSRecordSpec> d_specs;

	public ParseTest(String name, Map<String, FDSRecordSpec> specs)
	{
		super(name);
		d_specs = specs;
	}

	/** The one record the text holds; fails if it holds another number of records. */
	protected FDSParseRecord parseRecord(String text)
	{
		return parseRecord(text, false);
	}

	/**
	 * The first record of the text; with allowMore unset the text must hold exactly one record
	 * (a rendered object may be followed by its RAMP records).
	 */
	protected FDSParseRecord parseRecord(String text, boolean allowMore)
	{
		List<FDSParseRecord> recs = parseRecords(text);
		// Empty text fails even with allowMore, so the get(0) below never meets an empty list.
		if (recs.isEmpty() || (!allowMore && recs.size() != 1))
		{
			fail(String.format("Expected %s record in: %s", allowMore ? "a" : "one", text));
		}
		return recs.get(0);
	}

	/** All records of the text. */
	protected List<FDSParseRecord> parseRecords(String text)
	{
		try
		{
			// Warnings go to a report that is never read, so only a parse exception fails a test.
			return FDSGrammar.parse(text, null, new FDSWarningReport(), d_specs, null);
		}
		catch (FDSParseException e)
		{
			// The parse exception is kept as the cause, so both the text and the parser's reason
			// appear in the failure.
			throw new AssertionError("Could not parse: " + text, e);
		}
	}
}
