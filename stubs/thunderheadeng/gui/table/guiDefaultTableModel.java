/* Stand-in for the thunderheadeng Swing toolkit: the default resizable table model. */
package thunderheadeng.gui.table;

/** A DefaultTableModel that is a {@link ResizableTableModel}; subclasses give the columns. */
public class guiDefaultTableModel extends javax.swing.table.DefaultTableModel implements ResizableTableModel
{
	public guiDefaultTableModel()
	{
		super();
	}

	public guiDefaultTableModel(Object[] columnNames, int rows)
	{
		super(columnNames, rows);
	}

	/** Sets a cell; rows are added up to row when the table is shorter. */
	@Override
	public void setValueAt(Object value, int row, int column)
	{
		// Unlike DefaultTableModel, whose setValueAt throws for a row past the end, this stub
		// first grows the table to row + 1 rows.
		if (row >= getRowCount())
			setRowCount(row + 1);
		super.setValueAt(value, row, column);
	}
}
