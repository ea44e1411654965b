/* Stand-in for the thunderheadeng Swing toolkit: a field whose text is read through a Format. */
package thunderheadeng.gui;

import java.text.Format;

/** Formatted text field made from a {@link Format} and a starting value (may be null). */
public class guiFormattedFld extends javax.swing.JFormattedTextField
{
	public guiFormattedFld(Format format, Object value)
	{
		super(format);
		setValue(value);
		setColumns(16);
		setFocusLostBehavior(COMMIT_OR_REVERT);
	}
}
