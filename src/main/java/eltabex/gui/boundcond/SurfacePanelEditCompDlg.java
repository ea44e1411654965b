/*
 * Lets the user edit one layer's makeup as rows of mass fraction and material. The given
 * components fill a fixed 20-row table from the top, and material cells are edited through a
 * MaterialComboBox built from the manager. validateData commits any cell still being edited, then
 * accepts only rows that are fully blank or fully filled, with fractions adding up to 1.
 * getSurfComponent reads the table directly and does not commit a pending edit itself.
 */
package eltabex.gui.boundcond;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JScrollPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.gui.comboboxes.MaterialComboBox;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.theUtil;

/**
 * Edits the composition of a layer of a layered surface: its materials and their mass fractions,
 * which must add up to 1.
 */
public class SurfacePanelEditCompDlg extends guiDialog
{
	/** the most materials a layer may have */
	private static final int MAX_MATERIALS = 20;

	/**
	 * Column 0 holds Double fractions and column 1 Material values; both readers treat a null cell
	 * as an empty entry.
	 */
	private final CompTable d_model = new CompTable();
	private final guiTable d_table;

	public SurfacePanelEditCompDlg(Collection<SurfComposition.SurfLayer.SurfComponent> comps, MaterialManager matMgr)
	{
		super(EltaBex.getApp().getActiveFrame(), Intl.intl("Edit Layer Composition"), 9);
		d_model.setNumRows(MAX_MATERIALS);
		int row = 0;
		if (comps != null)
			for (SurfComposition.SurfLayer.SurfComponent c : comps)
			{
				// Components keep their collection order, and the rows left after them stay blank
				// for new entries.
				d_model.setValueAt(c.d_massFraction, row, 0);
				d_model.setValueAt(c.d_material, row++, 1);
			}
		d_table = new guiTable(d_model, 0);
		d_table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new MaterialComboBox(matMgr)));
		d_table.setPreferredScrollableViewportSize(new Dimension(300, 160));
		getDialogPane().setLayout(new BorderLayout());
		getDialogPane().add(new JScrollPane(d_table), BorderLayout.CENTER);
		setResizable(true);
	}

	/** @return the components of the complete rows, a repeated material given once with the fractions added */
	public Collection<SurfComposition.SurfLayer.SurfComponent> getSurfComponent()
	{
		List<Material> mats = new ArrayList<Material>();
		List<Double> fracs = new ArrayList<Double>();
		for (int r = 0; r < d_model.getRowCount(); r++)
		{
			Object f = d_model.getValueAt(r, 0), m = d_model.getValueAt(r, 1);
			if (f == null || m == null)
				continue;
			// Rows are matched by equals, so repeated materials merge in first-seen order: (0.3,
			// A), (0.2, A), (0.5, B) gives A 0.5 and B 0.5.
			int ix = mats.indexOf(m);
			if (ix < 0)
			{
				mats.add((Material) m);
				fracs.add((Double) f);
			}
			else
				fracs.set(ix, fracs.get(ix) + (Double) f);
		}
		List<SurfComposition.SurfLayer.SurfComponent> rv = new ArrayList<SurfComposition.SurfLayer.SurfComponent>();
		for (int i = 0; i < mats.size(); i++)
			rv.add(new SurfComposition.SurfLayer.SurfComponent(fracs.get(i), mats.get(i)));
		return rv;
	}

	/** Rows need both a material and a fraction; the fractions must add up to 1. */
	@Override
	public boolean validateData(boolean showMsg, boolean setFocus)
	{
		if (!super.validateData(showMsg, setFocus))
			return false;
		// Without this, a value still being typed would not be in the model and would be missed by
		// the check.
		if (d_table.isEditing())
			d_table.getCellEditor().stopCellEditing();
		double sum = 0;
		for (int r = 0; r < d_model.getRowCount(); r++)
		{
			Object f = d_model.getValueAt(r, 0), m = d_model.getValueAt(r, 1);
			// A row with exactly one of its two cells set is rejected, while a fully blank row is
			// skipped.
			if ((f == null) != (m == null))
			{
				if (showMsg)
					showMessageBox(String.format(Intl.intl("Row %d needs both a mass fraction and a material."), r + 1));
				return false;
			}
			if (f != null)
				sum += (Double) f;
		}
		// A sum within 1e-06 of 1 passes, so rounding such as 0.1 + 0.2 + 0.7 is not rejected.
		if (!theUtil.eq(sum, 1.0, 1e-06))
		{
			if (showMsg)
				showMessageBox(Intl.intl("Mass fraction values must add up to 1."));
			return false;
		}
		return true;
	}

	/** Mass fractions and materials. */
	private static class CompTable extends guiDefaultTableModel
	{
		private static final long serialVersionUID = 1L;

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public String getColumnName(int column)
		{
			return column == 0 ? Intl.intl("Mass Fraction") : Intl.intl("Material");
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			// The casts to Double and Material in the readers rely on these column types.
			return column == 0 ? Double.class : Material.class;
		}
	}
}
