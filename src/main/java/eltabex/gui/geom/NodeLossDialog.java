package eltabex.gui.geom;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacNode;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;

/**
 * Edits the flow losses at an HVAC node between each pair of its ducts: the cell in the row of one
 * duct and the column of another holds the loss of the flow from the first into the second.
 */
public class NodeLossDialog extends guiDialog
{
	/**
	 * Index 0 is the "*" header of the name column; duct k has its name at index k, its row at k -
	 * 1 and its column at k.
	 */
	private final String[] d_names;
	private final LossTable d_model;

	/**
	 * @param paramNames "*" and then the names of the node's ducts
	 * @param types String for the first column and UnitDouble for the ducts' columns
	 */
	public NodeLossDialog(Window owner, String[] paramNames, Class<?>[] types)
	{
		super(owner, Intl.intl("Duct Losses"), 9);
		d_names = paramNames;
		d_model = new LossTable(types);
		// One row per duct; column 0 of each row holds the duct's name.
		d_model.setNumRows(paramNames.length - 1);
		for (int r = 1; r < paramNames.length; r++)
			d_model.setValueAt(paramNames[r], r - 1, 0);
		guiTable table = new guiTable(d_model, 0);
		// About 90 pixels a column, at least 200, e.g. four ducts give 450.
		table.setPreferredScrollableViewportSize(new Dimension(Math.max(200, 90 * paramNames.length), 120));
		Unit one = Unit.ONE;
		// Losses have no unit.
		table.setDefaultEditor(UnitDouble.class, new guiTable.UnitDoubleEditor(one));
		table.setDefaultRenderer(UnitDouble.class, new guiTable.UnitDoubleRenderer());
		getDialogPane().setLayout(new BorderLayout());
		getDialogPane().add(new JScrollPane(table), BorderLayout.CENTER);
		setResizable(true);
	}

	private int indexOf(HvacDuct duct)
	{
		for (int i = 1; i < d_names.length; i++)
			if (duct != null && duct.getName().equals(d_names[i]))
				return i;
		return -1;
	}

	/** Shows the losses between the node's ducts. */
	public void loadLosses(ModelComposite obs, List<HvacDuctLoss> losses)
	{
		for (HvacDuctLoss l : losses)
		{
			int i = indexOf(l.duct1), j = indexOf(l.duct2);
			// Losses naming a duct not listed here are left out.
			if (i < 0 || j < 0)
				continue;
			// The forward loss goes in the row of duct1 and the column of duct2, the reverse loss
			// the other way round.
			d_model.setValueAt(l.fwdLoss, i - 1, j);
			d_model.setValueAt(l.revLoss, j - 1, i);
		}
	}

	/** @return one loss for each pair of ducts with a loss given either way */
	public List<HvacDuctLoss> getLosses(ModelComposite obs, HvacNode node)
	{
		// Indexed like d_names. Entry 0 stays null, as do those of listed ducts missing from the
		// model.
		HvacDuct[] ducts = new HvacDuct[d_names.length];
		for (HvacDuct d : obs.flatten(HvacDuct.class))
		{
			int i = indexOf(d);
			if (i > 0)
				ducts[i] = d;
		}
		List<HvacDuctLoss> rv = new ArrayList<HvacDuctLoss>();
		// Only pairs with i < j, since one HvacDuctLoss carries both directions of a pair.
		for (int i = 1; i < ducts.length; i++)
			for (int j = i + 1; j < ducts.length; j++)
			{
				UnitDouble fwd = (UnitDouble) d_model.getValueAt(i - 1, j);
				UnitDouble rev = (UnitDouble) d_model.getValueAt(j - 1, i);
				// A pair with neither direction filled in gets no loss at all.
				if (ducts[i] == null || ducts[j] == null || (fwd == null && rev == null))
					continue;
				UnitDouble zero = new UnitDouble(0.0, Unit.ONE);
				// A blank direction is written as zero, e.g. fwd 0.5 with rev blank gives (0.5,
				// 0).
				rv.add(new HvacDuctLoss(node, ducts[i], ducts[j], fwd != null ? fwd : zero, rev != null ? rev : zero));
			}
		return rv;
	}

	/** The loss matrix; the duct names and the losses of a duct into itself are not edited. */
	private class LossTable extends guiDefaultTableModel
	{
		private static final long serialVersionUID = 1L;
		private final Class<?>[] d_types;

		LossTable(Class<?>[] types)
		{
			d_types = types;
		}

		@Override
		public int getColumnCount()
		{
			return d_names.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return d_names[column];
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			return d_types[column];
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// Column 0 holds the names, and column row + 1 is the duct's own column.
			return column > 0 && column != row + 1;
		}
	}
}
