/* Stand-in for the thunderheadeng Swing toolkit: the check box. */
package thunderheadeng.gui;

/** A check box of the toolkit. */
public class guiCheckBox extends javax.swing.JCheckBox
{
	public guiCheckBox(String text)
	{
		super(text);
	}

	public guiCheckBox(String text, boolean selected)
	{
		super(text, selected);
	}
}
