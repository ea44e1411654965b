/* Stand-in for the thunderheadeng Swing toolkit: the tool bar. */
package thunderheadeng.gui;

/** A tool bar of the toolkit; it does not float. */
public class guiToolBar extends javax.swing.JToolBar
{
	public guiToolBar()
	{
		setFloatable(false);
	}
}
