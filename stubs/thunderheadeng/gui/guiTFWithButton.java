/* Stand-in for the thunderheadeng Swing toolkit: guiTFWithButton. */
package thunderheadeng.gui;

/** guiTFWithButton. */
public class guiTFWithButton extends javax.swing.JPanel
{
}
