/* Stand-in for the thunderheadeng Swing toolkit: guiStatusMessage. */
package thunderheadeng.gui;

/** guiStatusMessage. */
public class guiStatusMessage extends javax.swing.JLabel
{
}
