/* Stand-in for the thunderheadeng Swing toolkit: SplitButton. */
package thunderheadeng.gui;

/** SplitButton. */
public class SplitButton extends javax.swing.JButton
{
}
