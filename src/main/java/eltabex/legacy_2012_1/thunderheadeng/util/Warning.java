package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * A warning of the 2012.1 file reader: what was found and what was done about it.
 */
public class Warning extends thunderheadeng.util.Warning
{
	private static final long serialVersionUID = 1L;

	/**
	 * warning says what was found; actionTaken says what the reader did about it.
	 */
	public Warning(String warning, String actionTaken)
	{
		super(warning, actionTaken);
	}
}
