/* Stand-in for the thunderheadeng Swing toolkit: guiDefaultTableModel. */
package thunderheadeng.gui.table;

/** guiDefaultTableModel. */
public class guiDefaultTableModel extends javax.swing.table.DefaultTableModel
{
}
