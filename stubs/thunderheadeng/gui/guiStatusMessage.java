/* Stand-in for the thunderheadeng Swing toolkit: the message shown in a status bar. */
package thunderheadeng.gui;

/** The text of a {@link guiStatusBar}. */
public class guiStatusMessage extends javax.swing.JLabel
{
	public guiStatusMessage()
	{
		super(" ");
	}
}
