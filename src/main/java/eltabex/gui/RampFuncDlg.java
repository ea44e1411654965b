package eltabex.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.PyroPrefs;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;

/**
 * Edits a ramp: the table of input values (time, temperature...) and function values, and the
 * input the ramp is driven by when more than one may be chosen.
 */
public class RampFuncDlg extends guiDialog
{
	private final int d_fUnitType;
	private final IRampInput d_defInput;
	private final guiComboBox<IRampInput> d_inputCB;
	private final guiTable d_table;
	private final guiDefaultTableModel d_model;

	/** @return a dialog for a time ramp of fractions, holding the given ramp (which may be null) */
	public static RampFuncDlg newTimeFracDlg(Ramp ramp)
	{
		// Time input, unitless function values, and no choice of input.
		RampFuncDlg dlg = new RampFuncDlg(RampInputs.TIME, UnitSystem.UNITLESS, Intl.intl("Fraction"), null);
		if (ramp != null)
			dlg.loadData(ramp);
		return dlg;
	}

	/**
	 * @param defInput the default input of the ramp
	 * @param fUnitType unit key of the function values
	 * @param valDesc name of the function values
	 * @param inputs the inputs that can be chosen, or null for the default input only
	 */
	public RampFuncDlg(IRampInput defInput, int fUnitType, String valDesc, Collection<IRampInput> inputs)
	{
		super(EltaBex.getApp().getActiveFrame(), Intl.intl("Edit Ramp"), 9);
		d_fUnitType = fUnitType;
		d_defInput = defInput;

		guiTableEditor editor = new guiTableEditor(guiTableUtil.fixedColumnTable(
			new String[] { defInput.getName(), valDesc }, new Class<?>[] { UnitDouble.class, UnitDouble.class }), 30);
		d_table = editor.getTable();
		d_table.setNullValuesAllowed(false);
		d_model = (guiDefaultTableModel) d_table.getModel();
		// Column 1 keeps the function unit; column 0's unit follows the chosen input in
		// inputChanged.
		setColumnUnit(1, fUnitType);
		d_table.setPreferredScrollableViewportSize(new Dimension(260, 200));

		guiPanel pnl = getDialogPane();
		pnl.setLayout(new GridBagLayout());
		int row = 0;
		// The input box appears only with more than one input; otherwise the default input is used
		// throughout.
		if (inputs != null && inputs.size() > 1)
		{
			d_inputCB = new guiComboBox<IRampInput>(new ArrayList<IRampInput>(inputs));
			d_inputCB.setSelectedItem(defInput);
			d_inputCB.addActionListener(e -> inputChanged());
			GridBagUtil.add(pnl, new guiLabel(Intl.intl("Input:")), 0, row, 1, 1, 0, 0, 6, 12,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(pnl, d_inputCB, 1, row++, 1, 1, 0, 0, 6, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		}
		else
		{
			d_inputCB = null;
		}
		GridBagUtil.add(pnl, editor, 0, row, 2, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0,
			GridBagConstraints.NORTHWEST);
		// Sets column 0's header and unit for the starting input.
		inputChanged();
		setResizable(true);
		setMinimumSizeEnabled(true);
		loadPreferredSize(PyroPrefs.LastRampDlgSizeX.key.toString(), PyroPrefs.LastRampDlgSizeY.key.toString());
	}

	private IRampInput getInput()
	{
		return d_inputCB != null ? d_inputCB.getSelectedItem() : d_defInput;
	}

	private void setColumnUnit(int col, int unitType)
	{
		Unit unit = EltaBex.getApp().getUnitSystem().getUnit(unitType);
		d_table.getColumnModel().getColumn(col).setCellEditor(new guiTable.UnitDoubleEditor(unit));
		d_table.getColumnModel().getColumn(col).setCellRenderer(new guiTable.UnitDoubleRenderer());
	}

	private void inputChanged()
	{
		IRampInput in = getInput();
		d_table.getColumnModel().getColumn(0).setHeaderValue(in.getName());
		setColumnUnit(0, in.getUnitType());
		d_table.getTableHeader().repaint();
	}

	/** Shows the records and the input of the ramp. */
	public void loadData(Ramp ramp)
	{
		List<Ramp.Entry> recs = ramp.getRecords();
		// Resizes the table to exactly the ramp's records, dropping earlier rows.
		d_model.setNumRows(recs.size());
		for (int i = 0; i < recs.size(); i++)
		{
			d_model.setValueAt(recs.get(i).t, i, 0);
			d_model.setValueAt(recs.get(i).f, i, 1);
		}
		if (d_inputCB != null)
			d_inputCB.setSelectedItem(ramp.getInput());
		// Called again since the loaded input may differ; this also covers the case with no input
		// box.
		inputChanged();
	}

	/** @return the ramp in the table, or null when the table is empty */
	public Ramp getRamp()
	{
		List<Ramp.Entry> recs = new ArrayList<Ramp.Entry>();
		for (int i = 0; i < d_model.getRowCount(); i++)
		{
			UnitDouble t = (UnitDouble) d_model.getValueAt(i, 0);
			UnitDouble f = (UnitDouble) d_model.getValueAt(i, 1);
			// Rows missing either value are left out.
			if (t != null && f != null)
				recs.add(new Ramp.Entry(t, f));
		}
		if (recs.isEmpty())
			return null;
		// The ramp keeps both the default and the chosen input.
		return new Ramp(recs, d_defInput, getInput(), d_fUnitType);
	}

	/** Besides the cells, the input values must increase from row to row. */
	@Override
	public boolean validateData(boolean showMsg, boolean setFocus)
	{
		if (!super.validateData(showMsg, setFocus))
			return false;
		// Values are compared in the current unit of the chosen input.
		Unit unit = EltaBex.getApp().getUnitSystem().getUnit(getInput().getUnitType());
		Double last = null;
		for (int i = 0; i < d_model.getRowCount(); i++)
		{
			UnitDouble t = (UnitDouble) d_model.getValueAt(i, 0);
			// Blank rows are skipped, so the order check spans only filled rows.
			if (t == null)
				continue;
			double v = t.getValue(unit);
			// Equal values fail too: 0, 10, 10 stops at the third row.
			if (last != null && v <= last)
			{
				if (showMsg)
					showMessageBox(String.format(Intl.intl("The %s values must increase from row to row."), getInput().getName()));
				// Selects the offending row even when no message is shown.
				d_table.getSelectionModel().setSelectionInterval(i, i);
				return false;
			}
			last = v;
		}
		return true;
	}

	@Override
	public int doModal()
	{
		int rc = super.doModal();
		// The size is saved however the dialog was closed.
		savePreferredSize(PyroPrefs.LastRampDlgSizeX.key.toString(), PyroPrefs.LastRampDlgSizeY.key.toString());
		return rc;
	}
}
