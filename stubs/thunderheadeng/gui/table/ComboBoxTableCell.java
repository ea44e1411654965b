/* Stand-in for the thunderheadeng Swing toolkit: ComboBoxTableCell. */
package thunderheadeng.gui.table;

/** ComboBoxTableCell. */
public class ComboBoxTableCell extends javax.swing.DefaultCellEditor
{
}
