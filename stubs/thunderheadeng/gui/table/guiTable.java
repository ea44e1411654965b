/* Stand-in for the thunderheadeng Swing toolkit: guiTable. */
package thunderheadeng.gui.table;

/** guiTable. */
public class guiTable extends javax.swing.JTable
{
}
