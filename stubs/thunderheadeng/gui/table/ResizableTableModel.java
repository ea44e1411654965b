/* Stand-in for the thunderheadeng Swing toolkit: a table model whose rows can be added and removed. */
package thunderheadeng.gui.table;

/** Table model with a variable number of rows. */
public interface ResizableTableModel extends javax.swing.table.TableModel
{
	void insertRow(int row, Object[] rowData);

	void removeRow(int row);

	/** Moves the rows start..end (inclusive) so that the first of them lands at row to. */
	void moveRow(int start, int end, int to);
}
