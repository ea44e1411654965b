/* Stand-in for the thunderheadeng Swing toolkit: guiAction. */
package thunderheadeng.gui;

/** guiAction. */
public abstract class guiAction extends javax.swing.AbstractAction
{
}
