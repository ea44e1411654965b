/* Stand-in for the thunderheadeng Swing toolkit: an error that wraps an exception for reporting. */
package thunderheadeng.gui;

/** An error to report to the user through {@link Application#error}, made from an exception. */
public class guiExceptionError
{
	private final Throwable d_cause;

	public guiExceptionError(Throwable cause)
	{
		d_cause = cause;
	}

	public Throwable getCause()
	{
		return d_cause;
	}

	/** The text shown to the user. */
	public String getMessage()
	{
		String msg = d_cause.getLocalizedMessage();
		return msg != null ? msg : d_cause.getClass().getSimpleName();
	}
}
