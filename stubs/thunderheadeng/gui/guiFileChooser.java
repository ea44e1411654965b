/* Stand-in for the thunderheadeng Swing toolkit: the file chooser. */
package thunderheadeng.gui;

/** A file chooser of the toolkit. */
public class guiFileChooser extends javax.swing.JFileChooser
{
}
