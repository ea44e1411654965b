/* Stand-in for the thunderheadeng Swing toolkit: guiFrame. */
package thunderheadeng.gui;

/** guiFrame. */
public class guiFrame extends javax.swing.JFrame
{
}
