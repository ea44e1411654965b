/* Stand-in for the thunderheadeng Swing toolkit: ImageBtn. */
package thunderheadeng.gui;

/** ImageBtn. */
public class ImageBtn extends javax.swing.JButton
{
}
