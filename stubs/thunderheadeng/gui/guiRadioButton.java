/* Stand-in for the thunderheadeng Swing toolkit: the radio button. */
package thunderheadeng.gui;

/** A radio button of the toolkit. */
public class guiRadioButton extends javax.swing.JRadioButton
{
	public guiRadioButton()
	{
		super();
	}

	public guiRadioButton(String text)
	{
		super(text);
	}

	public guiRadioButton(String text, boolean selected)
	{
		super(text, selected);
	}
}
