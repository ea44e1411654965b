/* Stand-in for the thunderheadeng Swing toolkit: the label. */
package thunderheadeng.gui;

import javax.swing.Icon;

/** A label of the toolkit. */
public class guiLabel extends javax.swing.JLabel
{
	public guiLabel()
	{
		super();
	}

	public guiLabel(String text)
	{
		super(text);
	}

	public guiLabel(Icon icon)
	{
		super(icon);
	}
}
