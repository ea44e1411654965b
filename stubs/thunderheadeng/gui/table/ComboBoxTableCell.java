/* Stand-in for the thunderheadeng Swing toolkit: a table cell edited and shown with a combo box. */
package thunderheadeng.gui.table;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;

/** Cell editor that picks the value with a combo box, and renderer that shows it as the combo does. */
public class ComboBoxTableCell extends javax.swing.DefaultCellEditor implements TableCellRenderer
{
	private final JComboBox<?> d_combo;

	public ComboBoxTableCell(JComboBox<?> combo)
	{
		super(combo);
		d_combo = combo;
		setClickCountToStart(2);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
		boolean hasFocus, int row, int column)
	{
		ListCellRenderer<Object> r = (ListCellRenderer<Object>) d_combo.getRenderer();
		javax.swing.JList<Object> list = new javax.swing.JList<>();
		Component c = r.getListCellRendererComponent(list, value, -1, isSelected, hasFocus);
		c.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		c.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		return c;
	}
}
