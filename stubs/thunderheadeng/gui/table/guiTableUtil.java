/* Stand-in for the thunderheadeng Swing toolkit: making and reading tables. */
package thunderheadeng.gui.table;

import javax.swing.table.TableModel;

import thunderheadeng.units.UnitDouble;

/** Helpers to make tables with fixed columns and to read numbers from table models. */
public final class guiTableUtil
{
	private guiTableUtil()
	{
	}

	/** A table with the named and typed columns and as many rows as the user adds. */
	public static guiTable fixedColumnTable(String[] names, Class<?>[] types)
	{
		return fixedColumnTable(names, types, 0, 0, 0);
	}

	/**
	 * A table with the named and typed columns.
	 *
	 * @param minRows rows the table starts with and keeps at least
	 * @param maxRows most rows the user can add; 0 or less for no limit
	 * @param flags flags of the table, see {@link guiTable}
	 */
	public static guiTable fixedColumnTable(String[] names, Class<?>[] types, int minRows, int maxRows, int flags)
	{
		guiDefaultTableModel model = new guiDefaultTableModel(names, minRows) {
			@Override
			public Class<?> getColumnClass(int col)
			{
				return types[col];
			}
		};
		guiTable table = new guiTable(model, flags);
		table.setMinRows(minRows);
		if (maxRows > 0)
			table.setRowLimit(maxRows);
		return table;
	}

	/** The number in the cell (a number or a number with a unit in its own unit); 0 for an empty or non-numeric cell. */
	public static double getDouble(TableModel model, int row, int col)
	{
		Object v = model.getValueAt(row, col);
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		if (v instanceof UnitDouble)
			return ((UnitDouble) v).getValue(((UnitDouble) v).getUnit());
		if (v != null) {
			try {
				return Double.parseDouble(v.toString().trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}
