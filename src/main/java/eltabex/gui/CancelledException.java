package eltabex.gui;

/**
 * Thrown when the user cancels an operation part way, such as an import.
 */
public class CancelledException extends Exception
{
	/**
	 * Fixed serial version, so serialized instances stay readable.
	 */
	private static final long serialVersionUID = 1L;

	public CancelledException()
	{
		super();
	}

	public CancelledException(String msg)
	{
		super(msg);
	}
}
