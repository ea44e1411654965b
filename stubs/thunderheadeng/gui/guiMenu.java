/* Stand-in for the thunderheadeng Swing toolkit: the menu. */
package thunderheadeng.gui;

/** A menu of the toolkit. */
public class guiMenu extends javax.swing.JMenu
{
	public guiMenu(String text)
	{
		super(text);
	}
}
