/* Stand-in for the thunderheadeng Swing toolkit: a section title followed by a line. */
package thunderheadeng.gui;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JSeparator;

/** Section heading: the title in bold followed by a horizontal line filling the rest of the width. */
public class TitleSeparator extends javax.swing.JPanel
{
	public TitleSeparator(String title)
	{
		super(new GridBagLayout());
		guiLabel lbl = new guiLabel(title);
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		add(lbl, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
		add(new JSeparator(), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}
}
