/* Stand-in for the thunderheadeng Swing toolkit: the text field with change tracking and a length check. */
package thunderheadeng.gui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import eltabex.Intl;

/**
 * Text field that remembers whether its text changed since the flag was cleared and, with the
 * range check on, refuses text shorter than its minimum length.
 */
public class guiTextField extends javax.swing.JTextField implements Modifiable, Validateable
{
	private boolean d_modified;
	private boolean d_rangeCheck;
	private int d_minChars;

	public guiTextField()
	{
		this("");
	}

	public guiTextField(String text)
	{
		super(text);
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { d_modified = true; }
			public void removeUpdate(DocumentEvent e) { d_modified = true; }
			public void changedUpdate(DocumentEvent e) { }
		});
	}

	public String getValue()
	{
		return getText();
	}

	public void setValue(String value)
	{
		setText(value);
	}

	public void setMinChars(int min)
	{
		d_minChars = min;
	}

	/** Turns the check of the minimum length on or off. */
	public void setRangeCheck(boolean check)
	{
		d_rangeCheck = check;
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}

	@Override
	public boolean validateData(boolean showMsg, boolean setFocus)
	{
		if (!d_rangeCheck || getText().length() >= d_minChars)
			return true;
		if (showMsg)
			guiDialog.showInvalidEntryMessage(this,
				String.format(Intl.intl("Enter at least %d characters."), d_minChars));
		if (setFocus) {
			requestFocusInWindow();
			selectAll();
		}
		return false;
	}
}
