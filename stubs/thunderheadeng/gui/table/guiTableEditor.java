/* Stand-in for the thunderheadeng Swing toolkit: a table in a scroll pane with row buttons. */
package thunderheadeng.gui.table;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import eltabex.Intl;

import thunderheadeng.gui.guiPanel;

/**
 * A {@link guiTable} in a scroll pane; when the table's model is a {@link ResizableTableModel},
 * buttons add, insert and delete rows (within the table's row limits), and with flag 16 also move
 * the selected row up and down.
 */
public class guiTableEditor extends guiPanel
{
	private final guiTable d_table;

	public guiTableEditor(guiTable table, int flags)
	{
		super(new BorderLayout(0, 3));
		d_table = table;
		add(new JScrollPane(table), BorderLayout.CENTER);
		if (!(table.getModel() instanceof ResizableTableModel))
			return;
		ResizableTableModel m = (ResizableTableModel) table.getModel();
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		button(buttons, Intl.intl("Add Row"), () -> insert(m, m.getRowCount()));
		button(buttons, Intl.intl("Insert Row"), () -> {
			int r = table.getSelectedRow();
			insert(m, r < 0 ? 0 : table.convertRowIndexToModel(r));
		});
		button(buttons, Intl.intl("Delete Rows"), table::removeSelectedRows);
		if ((flags & 16) != 0) {
			button(buttons, Intl.intl("Move Up"), () -> move(m, -1));
			button(buttons, Intl.intl("Move Down"), () -> move(m, 1));
		}
		add(buttons, BorderLayout.SOUTH);
	}

	public guiTable getTable()
	{
		return d_table;
	}

	private void button(JPanel p, String text, Runnable r)
	{
		JButton b = new JButton(text);
		b.addActionListener(e -> {
			if (d_table.isEnabled())
				r.run();
		});
		p.add(b);
	}

	private void insert(ResizableTableModel m, int row)
	{
		if (m.getRowCount() >= d_table.getRowLimit())
			return;
		if (d_table.isEditing())
			d_table.getCellEditor().stopCellEditing();
		m.insertRow(row, new Object[m.getColumnCount()]);
	}

	private void move(ResizableTableModel m, int by)
	{
		int r = d_table.getSelectedRow();
		int to = r + by;
		if (r < 0 || to < 0 || to >= m.getRowCount() || d_table.getRowSorter() != null)
			return;
		m.moveRow(r, r, to);
		d_table.setRowSelectionInterval(to, to);
	}
}
