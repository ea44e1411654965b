/* Stand-in for the thunderheadeng Swing toolkit: how a table column copies and pastes its cells. */
package thunderheadeng.gui.table;

/** Copies a cell's value as it is and pastes a value into a cell when the column accepts its class. */
public class DefaultTableClipboard
{
	/** The object copied from the cell. */
	public Object copyObject(guiTable table, int row, int col)
	{
		return table.getValueAt(row, col);
	}

	/** Pastes obj into the cell; @return whether it was pasted */
	public boolean pasteObject(guiTable table, Object obj, int row, int col)
	{
		if (!table.isCellEditable(row, col))
			return false;
		if (obj != null && !table.getColumnClass(col).isInstance(obj))
			return false;
		table.setValueAt(obj, row, col);
		return true;
	}
}
