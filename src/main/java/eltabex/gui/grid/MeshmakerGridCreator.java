package eltabex.gui.grid;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.units.UnitDouble;

/**
 * Divides a mesh into cells of uneven size. Each row of the table adds a run of cells of one
 * size along an axis; the runs of an axis must add up to the length of the mesh along it.
 */
public abstract class MeshmakerGridCreator implements GridCreator
{
	/** tolerance, in the model's length unit, of lengths that must match */
	public static final double TOL = 1e-6;

	/** A run of cells of one size; runs are chained along an axis. */
	protected static class MeshmakerEntry
	{
		/**
		 * Number of cells in the run; validateData requires it to be positive.
		 */
		public final int numCells;
		public final double value;
		/**
		 * Next run along the same axis, or null at the end of the chain.
		 */
		public MeshmakerEntry next;

		public MeshmakerEntry(int numCells, double value)
		{
			this.numCells = numCells;
			this.value = value;
		}
	}

	private final guiPanel d_panel = new guiPanel(new GridBagLayout());
	protected final guiTable d_table;
	/** cell sizes along each axis, in the length unit shown; set by calcCellSizes */
	protected double[] d_XCells = new double[0];
	protected double[] d_YCells = new double[0];
	protected double[] d_ZCells = new double[0];

	protected MeshmakerGridCreator()
	{
		d_table = new guiTable(new EntryTable(), 30);
		guiTableEditor editor = new guiTableEditor(d_table, 0);
		// The axis column offers only these three letters; calcCellSizes looks them up in "XYZ".
		d_table.setColumnOptions(0, new String[] { "X", "Y", "Z" });
		d_table.setPreferredScrollableViewportSize(new Dimension(240, 150));
		GridBagUtil.add(d_panel, editor, 0, 0, 1, 1, 12, 12, 0, 12, GridBagConstraints.BOTH, 1.0, 1.0);
	}

	@Override
	public guiPanel getPanel()
	{
		return d_panel;
	}

	/**
	 * Dropping all rows before restoring 30 blanks the old values, not just the extra rows.
	 */
	protected void clearTable()
	{
		guiDefaultTableModel m = (guiDefaultTableModel) d_table.getModel();
		m.setNumRows(0);
		m.setNumRows(30);
	}

	/** Reads the cell sizes of every axis from the table. */
	protected void calcCellSizes()
	{
		List<List<Double>> cells = new ArrayList<List<Double>>();
		for (int a = 0; a < 3; a++)
			cells.add(new ArrayList<Double>());
		for (int r = 0; r < d_table.getRowCount(); r++)
		{
			Object axis = d_table.getValueAt(r, 0);
			Object n = d_table.getValueAt(r, 1);
			Object size = d_table.getValueAt(r, 2);
			// Incomplete rows add no cells, so call validateData first if they should be refused.
			if (axis == null || n == null || size == null)
				continue;
			// -1 for any other text, which adds no cells.
			int a = "XYZ".indexOf(axis.toString());
			// One entry per cell, e.g. X, 3, 0.5 adds 0.5 three times to the X sizes.
			for (int i = 0; i < ((Integer) n).intValue() && a >= 0; i++)
				cells.get(a).add((Double) size);
		}
		d_XCells = toArray(cells.get(0));
		d_YCells = toArray(cells.get(1));
		d_ZCells = toArray(cells.get(2));
	}

	private static double[] toArray(List<Double> l)
	{
		double[] rv = new double[l.size()];
		for (int i = 0; i < rv.length; i++)
			rv[i] = l.get(i);
		return rv;
	}

	/** @return the divisions as runs of cells of one size, in the given unit */
	protected MeshmakerEntry buildEntryList(UnitDouble[] divisions, Unit unit)
	{
		MeshmakerEntry first = null, last = null;
		int n = 0;
		double size = 0;
		// The extra pass with NaN never matches the run, so it flushes the last run.
		for (int i = 0; i <= divisions.length; i++)
		{
			double v = i < divisions.length ? divisions[i].getValue(unit) : Double.NaN;
			// Each value is compared with the run's first size, not with the previous cell, so
			// drift within a run cannot build up beyond TOL.
			if (n > 0 && Math.abs(v - size) <= UnitDouble.convert(TOL, eltabex.geom.Geometry.LU, unit))
			{
				n++;
				continue;
			}
			if (n > 0)
			{
				// E.g. 0.5, 0.5, 1.0 gives the chain (2 × 0.5) → (1 × 1.0).
				MeshmakerEntry e = new MeshmakerEntry(n, size);
				if (last == null)
					first = e;
				else
					last.next = e;
				last = e;
			}
			n = 1;
			size = v;
		}
		return first;
	}

	/** Reports cell sizes along an axis that do not add up to the length of the mesh. */
	protected void showDimensionError(String axis, double sum, double len, double tol)
	{
		Unit u = EltaBex.getApp().getUnitSystem().getLengthUnit();
		JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(d_panel),
			String.format(Intl.intl("The %s cell sizes add up to %g %s, but the mesh is %g %s long (tolerance %g)."),
				axis, sum, u, len, u, tol),
			Intl.intl("Invalid Cell Sizes"), JOptionPane.ERROR_MESSAGE);
	}

	/** Every row needs an axis and a positive number and size of cells. */
	@Override
	public boolean validateData(boolean warn, boolean focus)
	{
		for (int r = 0; r < d_table.getRowCount(); r++)
		{
			Object axis = d_table.getValueAt(r, 0);
			Object n = d_table.getValueAt(r, 1);
			Object size = d_table.getValueAt(r, 2);
			// Fully blank rows are skipped; the table keeps spare blank rows at the end.
			if (axis == null && n == null && size == null)
				continue;
			if (axis == null || n == null || size == null || ((Integer) n).intValue() <= 0
				|| ((Double) size).doubleValue() <= 0)
			{
				if (warn)
					JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(d_panel),
						String.format(Intl.intl("Row %d needs an axis and a positive number and size of cells."), r + 1),
						Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
				if (focus)
					d_table.getSelectionModel().setSelectionInterval(r, r);
				return false;
			}
		}
		return true;
	}

	/** The runs of cells; rows are added as values are written past the last one. */
	private static class EntryTable extends guiDefaultTableModel
	{
		private static final long serialVersionUID = 1L;
		private static final String[] NAMES = { Intl.intl("Axis"), Intl.intl("Cells"), Intl.intl("Cell Size") };
		private static final Class<?>[] TYPES = { String.class, Integer.class, Double.class };

		@Override
		public int getColumnCount()
		{
			return NAMES.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return NAMES[column];
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			return TYPES[column];
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			// Grows the table instead of failing when pasting or loading goes past the last row.
			if (row >= getRowCount())
				setNumRows(row + 1);
			super.setValueAt(value, row, column);
		}
	}
}
