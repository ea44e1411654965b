/* Stand-in for the thunderheadeng Swing toolkit: guiMenu. */
package thunderheadeng.gui;

/** guiMenu. */
public class guiMenu extends javax.swing.JMenu
{
}
