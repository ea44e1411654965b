/* Stand-in for the thunderheadeng Swing toolkit: guiFileChooser. */
package thunderheadeng.gui;

/** guiFileChooser. */
public class guiFileChooser extends javax.swing.JFileChooser
{
}
