/* Stand-in for the thunderheadeng Swing toolkit: the button group. */
package thunderheadeng.gui;

import javax.swing.AbstractButton;

/** A button group made with its buttons. */
public class guiButtonGroup extends javax.swing.ButtonGroup
{
	public guiButtonGroup(AbstractButton... buttons)
	{
		for (AbstractButton b : buttons)
			add(b);
	}
}
