/* Stand-in for the thunderheadeng Swing toolkit: ValueEditor. */
package thunderheadeng.gui;

/** ValueEditor. */
public class ValueEditor extends javax.swing.JPanel
{
}
