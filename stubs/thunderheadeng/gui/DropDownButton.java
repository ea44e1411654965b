/* Stand-in for the thunderheadeng Swing toolkit: DropDownButton. */
package thunderheadeng.gui;

/** DropDownButton. */
public class DropDownButton extends javax.swing.JButton
{
}
