/* Stand-in for the thunderheadeng Swing toolkit: ColorButton. */
package thunderheadeng.gui.colorscheme;

/** ColorButton. */
public class ColorButton extends javax.swing.JButton
{
}
