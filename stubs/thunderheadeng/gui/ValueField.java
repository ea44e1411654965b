/* Stand-in for the thunderheadeng Swing toolkit: ValueField. */
package thunderheadeng.gui;

/** ValueField. */
public class ValueField<T> extends javax.swing.JTextField
{
}
