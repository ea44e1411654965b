/* Stand-in for the thunderheadeng Swing toolkit: the table with per-column options, checks and copy/paste. */
package thunderheadeng.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ValueRange;

/**
 * Table with per-column editability and option lists, a row limit, a check for empty cells, and
 * copy/paste of cells (Ctrl+C / Ctrl+V) through per-column {@link DefaultTableClipboard}s. With
 * flag 2 the rows can be sorted by clicking a column header. Values with a unit are edited and
 * shown with {@link UnitDoubleEditor} / {@link UnitDoubleRenderer}, colours with {@link ColorCell}.
 */
public class guiTable extends JTable implements Modifiable, Validateable
{
	/** Edits values with a unit as numbers in one unit. */
	public static class UnitDoubleEditor extends DefaultCellEditor
	{
		private final Unit d_unit;
		private final ValueRange<UnitDouble> d_range;
		private final boolean d_nullAllowed;

		public UnitDoubleEditor(Unit unit)
		{
			this(unit, null, true);
		}

		/** @param range the values accepted, null for all; @param nullAllowed whether an empty cell is accepted */
		public UnitDoubleEditor(Unit unit, ValueRange<UnitDouble> range, boolean nullAllowed)
		{
			super(new JTextField());
			d_unit = unit;
			d_range = range;
			d_nullAllowed = nullAllowed;
			setClickCountToStart(1);
		}

		public Unit getUnit()
		{
			return d_unit;
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			JTextField f = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
			f.setBorder(BorderFactory.createLineBorder(java.awt.Color.BLACK));
			f.setText(value instanceof UnitDouble ? format(((UnitDouble) value).getValue(d_unit)) : "");
			return f;
		}

		@Override
		public Object getCellEditorValue()
		{
			try {
				return parse();
			} catch (ParseException e) {
				return null;
			}
		}

		@Override
		public boolean stopCellEditing()
		{
			try {
				UnitDouble v = parse();
				if (v == null ? !d_nullAllowed : d_range != null && !d_range.checkValue(v))
					throw new ParseException("", 0);
			} catch (ParseException e) {
				((JComponent) getComponent()).setBorder(BorderFactory.createLineBorder(java.awt.Color.RED));
				return false;
			}
			return super.stopCellEditing();
		}

		private UnitDouble parse() throws ParseException
		{
			String t = ((JTextField) getComponent()).getText().trim();
			if (t.isEmpty())
				return null;
			try {
				return new UnitDouble(Double.parseDouble(t), d_unit);
			} catch (NumberFormatException e) {
				throw new ParseException(t, 0);
			}
		}
	}

	/** Shows a value with a unit in the unit of the column's {@link UnitDoubleEditor}, else as it is. */
	public static class UnitDoubleRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			TableCellEditor ed = table.getCellEditor(row, column);
			if (value instanceof UnitDouble && ed instanceof UnitDoubleEditor)
				setText(format(((UnitDouble) value).getValue(((UnitDoubleEditor) ed).getUnit())));
			setHorizontalAlignment(RIGHT);
			return this;
		}
	}

	/** Shows a colour as a swatch; a click on it lets the user choose another. */
	private static class ColorCell extends AbstractCellEditor implements TableCellRenderer, TableCellEditor
	{
		private final DefaultTableCellRenderer d_shown = new DefaultTableCellRenderer();
		private final ColorButton d_edited = new ColorButton() {
			{
				setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			}

			@Override
			public void editColor()
			{
				super.editColor();
				stopCellEditing();
			}
		};

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
		{
			d_shown.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
			Rectangle r = table.getCellRect(row, column, false);
			d_shown.setIcon(value != null ? new ColorIcon((Color) value, r.width, r.height, 2) : null);
			return d_shown;
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			d_edited.setColor((Color) value);
			return d_edited;
		}

		@Override
		public Object getCellEditorValue()
		{
			return d_edited.getColor();
		}
	}

	/** Edits plain numbers; text that is not a number is refused. */
	public static class guiDoubleEditor extends DefaultCellEditor
	{
		public guiDoubleEditor()
		{
			super(new JTextField());
			setClickCountToStart(1);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			JTextField f = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
			f.setBorder(BorderFactory.createLineBorder(java.awt.Color.BLACK));
			f.setText(value instanceof Number ? format(((Number) value).doubleValue()) : "");
			return f;
		}

		@Override
		public Object getCellEditorValue()
		{
			String t = ((JTextField) getComponent()).getText().trim();
			try {
				return t.isEmpty() ? null : Double.valueOf(t);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		@Override
		public boolean stopCellEditing()
		{
			String t = ((JTextField) getComponent()).getText().trim();
			try {
				if (!t.isEmpty())
					Double.parseDouble(t);
			} catch (NumberFormatException e) {
				((JComponent) getComponent()).setBorder(BorderFactory.createLineBorder(java.awt.Color.RED));
				return false;
			}
			return super.stopCellEditing();
		}
	}

	/** Shows plain numbers right-aligned, without a needless ".0". */
	public static class guiDoubleRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value instanceof Number)
				setText(format(((Number) value).doubleValue()));
			setHorizontalAlignment(RIGHT);
			return this;
		}
	}

	private static Object[][] s_clipboard;

	private final Set<Integer> d_readOnlyCols = new HashSet<>();
	private final Map<Integer, DefaultTableClipboard> d_clipboards = new HashMap<>();
	private final DefaultTableClipboard d_defaultClipboard = new DefaultTableClipboard();
	private boolean d_nullAllowed = true;
	private boolean d_modified;
	private int d_rowLimit = Integer.MAX_VALUE;
	private int d_minRows;
	/** set while an edit is written to the model, whose listeners may validate the table */
	private boolean d_committing;
	private int d_sortColumn;

	/** @param flags 2: the rows can be sorted by clicking a column header */
	public guiTable(TableModel model, int flags)
	{
		super(model);
		setDefaultRenderer(UnitDouble.class, new UnitDoubleRenderer());
		ColorCell colors = new ColorCell();
		setDefaultRenderer(Color.class, colors);
		setDefaultEditor(Color.class, colors);
		setSurrendersFocusOnKeystroke(true);
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		model.addTableModelListener(e -> d_modified = true);
		if ((flags & 2) != 0)
			setAutoCreateRowSorter(true);
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK), "guiTable.copy");
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK), "guiTable.paste");
		getActionMap().put("guiTable.copy", new AbstractAction() {
			public void actionPerformed(ActionEvent e) { copy(); }
		});
		getActionMap().put("guiTable.paste", new AbstractAction() {
			public void actionPerformed(ActionEvent e) { paste(); }
		});
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return !d_readOnlyCols.contains(convertColumnIndexToModel(column)) && super.isCellEditable(row, column);
	}

	public void setColumnEditable(int col, boolean editable)
	{
		if (editable)
			d_readOnlyCols.remove(col);
		else
			d_readOnlyCols.add(col);
	}

	/** Whether {@link #validateData} accepts empty cells. */
	public void setNullValuesAllowed(boolean allowed)
	{
		d_nullAllowed = allowed;
	}

	/** The column's cells are chosen from options. */
	public void setColumnOptions(int col, Object[] options)
	{
		getColumnModel().getColumn(col).setCellEditor(new DefaultCellEditor(new JComboBox<>(options)));
	}

	public void setColumnOptions(int col, Collection<?> options)
	{
		setColumnOptions(col, options.toArray());
	}

	/** Copying and pasting in column col goes through clipboard. */
	public void setClipboard(int col, DefaultTableClipboard clipboard)
	{
		d_clipboards.put(col, clipboard);
	}

	/** The most rows the user can add. */
	public void setRowLimit(int limit)
	{
		d_rowLimit = limit;
	}

	public int getRowLimit()
	{
		return d_rowLimit;
	}

	void setMinRows(int min)
	{
		d_minRows = min;
	}

	int getMinRows()
	{
		return d_minRows;
	}

	/** The column the rows are sorted by, see {@link #setSortOrder}. */
	public void setSortColumn(int col)
	{
		d_sortColumn = col;
	}

	/** Sorts the rows by the sort column: 0 ascending, 1 descending, 2 unsorted (if the table is sortable). */
	public void setSortOrder(int order)
	{
		RowSorter<? extends TableModel> sorter = getRowSorter();
		if (sorter != null)
			sorter.setSortKeys(order == 2 ? null
				: Arrays.asList(new RowSorter.SortKey(d_sortColumn, order == 0 ? SortOrder.ASCENDING : SortOrder.DESCENDING)));
	}

	/** Removes the selected rows (if the model can), keeping the minimum number of rows. */
	public void removeSelectedRows()
	{
		if (!(getModel() instanceof ResizableTableModel))
			return;
		if (isEditing())
			getCellEditor().cancelCellEditing();
		int[] rows = getSelectedRows();
		List<Integer> modelRows = new ArrayList<>();
		for (int r : rows)
			modelRows.add(convertRowIndexToModel(r));
		modelRows.sort(null);
		ResizableTableModel m = (ResizableTableModel) getModel();
		for (int i = modelRows.size() - 1; i >= 0 && m.getRowCount() > d_minRows; i--)
			m.removeRow(modelRows.get(i));
	}

	public int autoSizeColumns()
	{
		return autoSizeColumns(true, 0);
	}

	public int autoSizeColumns(int minWidth)
	{
		return autoSizeColumns(true, minWidth);
	}

	public int autoSizeColumns(boolean contents)
	{
		return autoSizeColumns(contents, 0);
	}

	/**
	 * Makes each column as wide as its header (and, with contents, its widest cell), but at least
	 * minWidth; @return the width of all columns
	 */
	public int autoSizeColumns(boolean contents, int minWidth)
	{
		int total = 0;
		for (int c = 0; c < getColumnCount(); c++) {
			TableColumn col = getColumnModel().getColumn(c);
			int w = getTableHeader().getDefaultRenderer()
				.getTableCellRendererComponent(this, col.getHeaderValue(), false, false, -1, c).getPreferredSize().width;
			for (int r = 0; contents && r < getRowCount(); r++)
				w = Math.max(w, prepareRenderer(getCellRenderer(r, c), r, c).getPreferredSize().width);
			w = Math.max(w + 2 * getIntercellSpacing().width + 6, minWidth);
			col.setPreferredWidth(w);
			total += w;
		}
		return total;
	}

	/**
	 * Reports an invalid cell: tells the user msg if show, and selects it (col -1: the whole row)
	 * and gives the table the focus if focus.
	 */
	public void flagInvalidCell(int row, int col, boolean show, boolean focus, String msg)
	{
		if (show)
			guiDialog.showInvalidEntryMessage(this, msg);
		if (focus && row >= 0 && row < getRowCount()) {
			setRowSelectionInterval(row, row);
			if (col >= 0)
				setColumnSelectionInterval(col, col);
			scrollRectToVisible(getCellRect(row, Math.max(col, 0), true));
			requestFocusInWindow();
		}
	}

	@Override
	public void editingStopped(ChangeEvent e)
	{
		d_committing = true;
		try {
			super.editingStopped(e);
		} finally {
			d_committing = false;
		}
	}

	/** Fails on the first empty cell when empty cells are not allowed. */
	@Override
	public boolean validateData(boolean showMsg, boolean setFocus)
	{
		if (isEditing() && !d_committing && !getCellEditor().stopCellEditing())
			return false;
		if (d_nullAllowed)
			return true;
		for (int r = 0; r < getRowCount(); r++)
			for (int c = 0; c < getColumnCount(); c++)
				if (getValueAt(r, c) == null) {
					flagInvalidCell(r, c, showMsg, setFocus, Intl.intl("Empty cells are not allowed."));
					return false;
				}
		return true;
	}

	/** Shows changed column headers. */
	public void forceColumnUpdate()
	{
		getTableHeader().resizeAndRepaint();
		revalidate();
		repaint();
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}

	private DefaultTableClipboard clipboard(int viewCol)
	{
		DefaultTableClipboard cb = d_clipboards.get(convertColumnIndexToModel(viewCol));
		return cb != null ? cb : d_defaultClipboard;
	}

	private void copy()
	{
		int[] rows = getSelectedRows(), cols = getSelectedColumns();
		if (rows.length == 0 || cols.length == 0)
			return;
		s_clipboard = new Object[rows.length][cols.length];
		for (int i = 0; i < rows.length; i++)
			for (int j = 0; j < cols.length; j++)
				s_clipboard[i][j] = clipboard(cols[j]).copyObject(this, rows[i], cols[j]);
	}

	private void paste()
	{
		int row = getSelectedRow(), col = getSelectedColumn();
		if (s_clipboard == null || row < 0 || col < 0)
			return;
		for (int i = 0; i < s_clipboard.length && row + i < getRowCount(); i++)
			for (int j = 0; j < s_clipboard[i].length && col + j < getColumnCount(); j++)
				clipboard(col + j).pasteObject(this, s_clipboard[i][j], row + i, col + j);
	}

	static String format(double v)
	{
		String s = Double.toString(v);
		return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
	}
}
