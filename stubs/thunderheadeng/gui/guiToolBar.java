/* Stand-in for the thunderheadeng Swing toolkit: guiToolBar. */
package thunderheadeng.gui;

/** guiToolBar. */
public class guiToolBar extends javax.swing.JToolBar
{
}
