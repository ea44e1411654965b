/* Stand-in for the thunderheadeng Swing toolkit: guiStatusBar. */
package thunderheadeng.gui;

/** guiStatusBar. */
public class guiStatusBar extends javax.swing.JPanel
{
}
