/* Stand-in for the thunderheadeng Swing toolkit: a button with a menu of choices. */
package thunderheadeng.gui;

import javax.swing.JPopupMenu;

/** Button that carries a popup menu; its action usually shows the menu. */
public class SplitButton extends javax.swing.JButton
{
	private final JPopupMenu d_menu = new JPopupMenu();

	public JPopupMenu getMenu()
	{
		return d_menu;
	}
}
