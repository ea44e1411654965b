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
}
