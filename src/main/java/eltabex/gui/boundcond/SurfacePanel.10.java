package eltabex.gui.boundcond;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CancellationException;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.actions.Actions;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.table.DefaultTableClipboard;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public class SurfacePanel
	extends guiPanel
	implements IEditor<Surface>
{
	private UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();

	/**
	 * A panel holding a table of species injections, each with an amount
	 * given either as a mass fraction or as a mass flux, and a ramp-up
	 * time function.
	 */
	private class SpecInjPanel extends guiPanel
	{
		private final guiTable d_table;
		private final guiRadioButton d_massFracRB, d_massFluxRB;

		private final String DEFAULT = TimeFunctionEditor.STR_DEFAULT;
		private final String TANH = TimeFunctionEditor.STR_TANH;
		private final String TSQUARED = TimeFunctionEditor.STR_TSQUARED;
		private final String CUSTOM = TimeFunctionEditor.STR_CUSTOM;
		private final String MASSFRAC = Intl.intl("Mass Fraction");
		private final String MASSFLUX = Intl.intl("Mass Flux");

		public SpecInjPanel()
		{
			setLayout(new GridBagLayout());
			int row = 0;

			// Add the table.
			d_table = new guiTable(new SpecInjTable());
			d_table.setClipboard(new RampUpValueClipboard());
			d_table.setDefaultRenderer(ExSpec.class, new ExSpecRenderer());
			d_table.setDefaultEditor(Object.class, new RampTableCell(SurfacePanel.this));
			d_table.setDefaultRenderer(UnitDouble.class, new RampTableCell(SurfacePanel.this));
			GridBagUtil.add(this, d_table.getScrollComponent(), 0, row, 4, 2,
				6, 0, 0, 0, 2, 1.0, 1.0, 17);

			row += 2;

			// radio buttons for mass fraction or mass flux
			d_massFracRB = new guiRadioButton(MASSFRAC);
			GridBagUtil.add(this, d_massFracRB, 0, row,
				1, 1, 6, 8, 6, 12, 0, 0.0, 0.0, 17);
			d_massFluxRB = new guiRadioButton(MASSFLUX);
			d_massFluxRB.setSelected(true);
			GridBagUtil.add(this, d_massFluxRB, 1, row,
				1, 1, 6, 0, 6, 12, 0, 0.0, 0.0, 17);

			ButtonGroup group = new ButtonGroup();
			group.add(d_massFracRB);
			group.add(d_massFluxRB);

			// Switching between mass fraction and mass flux changes the header of column 1, so the
			// table is repainted as well as being marked modified.
			ItemListener il = new ItemListener()
				{
				public void itemStateChanged(ItemEvent e)
					{
						setModified(true);
						getComm().touch(e);
						d_table.repaint();
					}
				};
			d_massFracRB.addItemListener(il);
			d_massFluxRB.addItemListener(il);
		}

		public SpecInjList saveData(PyroMod mod)
		{
			final ArrayList list = new ArrayList(d_table.getRowCount());

			// 1 == mass fraction, 0 == mass flux
			final int type;
			if (d_massFracRB.isSelected())
				type = 1;
			else
				type = 0;

			final Unit unit = d_currentUS.getUnit(45);

			for (int i=0; i < d_table.getRowCount(); i++)
			{
                final Object o;
                double value = ((Double)d_table.getValueAt(i, 1)).doubleValue();
        		Object ramp = d_table.getValueAt(i, 3);
                TimeFunction tf;
                // Column 3 holds a Ramp for custom ramp-up, a UnitDouble for t-squared or tanh,
                // and anything else for the default ramp-up. A row of the last kind is skipped
                // here whatever its amount.
                if (ramp instanceof Ramp)
                {
                    tf = new TimeFunction.Custom((Ramp)ramp);
                }
                else if (ramp instanceof UnitDouble)
                {
                    Object type2 = d_table.getValueAt(i, 2);
                    UnitDouble func = (UnitDouble)ramp;
                    if (TSQUARED.equals(type2))
                    {
                        tf = new TimeFunction.TSquared(func);
                    }
                    else if (TANH.equals(type2))
                    {
                        tf = new TimeFunction.TanH(func);
                    }
                    else
                    {
                        // not expected but try to recover
                        tf = TimeFunction.newDefault();
                    }
                }
                else
                    continue;

		        // A row whose amount is zero and whose ramp-up is the default carries nothing, so
		        // it is dropped; a non-zero amount with a default ramp is kept.
		        if (value == 0.0 && tf.equals(TimeFunction.newDefault()))
                    continue;

                final ExSpec spec = (ExSpec)d_table.getValueAt(i, 0);
                if (type == 1)
                    o = value;
                else
                    o = new UnitDouble(value, unit);

				list.add(new SpeciesInjection(spec, o, tf));
			}

			// An empty list is returned as null rather than as an empty SpecInjList.
			if (list.isEmpty())
				return null;
			else
				return new SpecInjList(type, list);
		}

		/**
		 * Returns false if any row uses a custom ramp-up with no ramp set, or with a ramp that has
		 * no records.
		 */
		public boolean isRampTableSet()
		{
			for (int i = 0; i < d_table.getRowCount(); i++)
			{
				Object ramp = d_table.getValueAt(i, 3);
				if ((ramp instanceof Ramp) && ((Ramp)ramp).getRecords().isEmpty())
					return false;
				else if (CUSTOM.equals(d_table.getValueAt(i, 2)) && ramp == null)
					return false;
			}
			return true;
		}

		/**
		 * With mass flux selected there is no limit on the total, so this always returns true.
		 */
		public boolean isMassFracOK()
		{
			if (d_massFracRB.isSelected())
			{
				double sum = 0.0;
				for (int i = 0; i < d_table.getRowCount(); i++)
					sum += ((Double)d_table.getValueAt(i, 1)).doubleValue();

				// Sums up to 1.00000001 pass, so rounding in the entered fractions does not reject
				// a set that is meant to add up to one. An all-zero table also passes.
				return sum < 1E-8 || !(sum > 1.00000001);
			}
			else
				return true;
		}

		private String renderUD(JTable table, int row, int column, UnitDouble ud, Unit unit)
		{
			if (ud != null)
				return ud.getValue(unit) + "";
			else
				return "";
		}

		/**
		 * Text that cannot be parsed gives null instead of an exception.
		 */
		private UnitDouble parseUD(String str, Unit unit)
		{
			UnitDouble ud;
			try
			{
				double val = Global.parseDouble(str);
				ud = new UnitDouble(val, unit);
			}
			catch (ParseException e)
			{
				ud = null;
			}
			return ud;
		}

        /**
         * Returns null for any function that is not tanh or t-squared, custom ramps included.
         */
        private UnitDouble getUDVal(TimeFunction tf)
        {
            UnitDouble ramp = null;
            if (tf instanceof TimeFunction.TanH)
                ramp = ((TimeFunction.TanH)tf).val;
            else if (tf instanceof TimeFunction.TSquared)
                ramp = ((TimeFunction.TSquared)tf).val;
            return ramp;
        }

		/**
		 * Maps a ramp-up type label to a fresh time function of that kind. Unknown labels give the
		 * default function.
		 */
		private TimeFunction getDefaultValue(String type)
		{
			TimeFunction rv;
			if (type.equals(CUSTOM))
				rv = new TimeFunction.Custom(new Ramp(Collections.EMPTY_LIST, RampInputs.TIME, 28));
			else if (type.equals(TSQUARED))
				rv = new TimeFunction.TSquared();
			else if (type.equals(TANH))
				rv = new TimeFunction.TanH();
			else
				rv = TimeFunction.newDefault();
			return rv;
		}

		private class ExSpecRenderer
			extends DefaultTableCellRenderer
		{
			public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
			{
				Component comp = super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);

				ExSpec spec = (ExSpec) value;
				setText(spec.getName());

				return comp;
			}
		}

        /**
		 * Editor that launches a TimeFunctionEditor
		 * 
		 */
		private class RampTableCell
			extends DefaultCellEditor
			implements TableCellEditor, TableCellRenderer
		{
			private final TimeFunctionEditor.RampAction d_rampAction;
			private final JButton d_editButton;
			private final DefaultTableCellRenderer d_defRend;
			private final JButton d_renderButton;

			/**
			 * The same instance works as the column-3 editor for every row and as the renderer for
			 * UnitDouble cells. Editing opens the ramp editor through a button rather than in the
			 * text field.
			 */
			public RampTableCell(Modifiable modif)
			{
				super(new JTextField());

				d_editButton = new JButton(Intl.intl("Edit Values...")); //$NON-NLS-1$
				d_defRend = new DefaultTableCellRenderer();
				d_renderButton = new JButton(Intl.intl("Edit Values...")); //$NON-NLS-1$

				d_rampAction = new TimeFunctionEditor.RampAction(modif)
				{
					// Closing the ramp dialog also ends the table edit. Committing stores the
					// edited ramp in the cell; anything else leaves the old value.
					protected void rampEdited(boolean commit)
					{
						super.rampEdited(commit);

						// If committed, stop editing; otherwise cancel.
						if (commit)
							RampTableCell.this.stopCellEditing();
						else
							RampTableCell.this.cancelCellEditing();
					}
				};

				d_editButton.addActionListener(d_rampAction);
			}

			/**
			 * Returning true lets any event start editing. SpecInjTable.isCellEditable decides
			 * which cells may be edited.
			 */
			public boolean isCellEditable(EventObject anEvent)
			{
				// Our class doesn't care whether it can edit or not;
				// that's the responsibility of SpecInjTable.
				return true;
			}

			public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column)
			{
				Component c = super.getTableCellEditorComponent(table, value,
					isSelected, row, column);

                // An empty cell is edited as a new time-based ramp with no records.
                Ramp ramp = (Ramp)value;
				if (ramp == null)
					ramp = new Ramp(Collections.EMPTY_LIST, RampInputs.TIME, 28);
                d_rampAction.setRamp(ramp);

				// Copy the default editor component's background into the
				// button so that it matches the table cell.
				d_editButton.setBackground(c.getBackground());

				return d_editButton;
			}

			public Object getCellEditorValue()
			{
				return d_rampAction.getRamp();
			}

			public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
			{
				Component c = d_defRend.getTableCellRendererComponent(table,
					value, isSelected, hasFocus, row, column);

				d_renderButton.setBackground(c.getBackground());

				return d_renderButton;
			}
		};

		/**
		 * A table model representing a SpecInjTable
		 */
		private class SpecInjTable
			extends guiDefaultTableModel
		{
			public int getColumnCount()
			{
				return 4;
			}

			@Override
			public Class getColumnClass(int columnIndex)
			{
				Class rv;
				switch (columnIndex)
				{
					case 0:
						rv = ExSpec.class;
						break;

					case 1:
						rv = Double.class;
						break;

					case 2:
						rv = String.class;
						break;

					case 3:
						rv = Object.class;
						break;

					default:
						assert false;
						rv = null;
				}
				return rv;
			}

			public String getColumnName(int column)
			{
				switch (column)
				{
					case 0:
						return Intl.intl("Species");

					case 1:
						if (d_massFluxRB.isSelected())
							return MASSFLUX + " (" + d_currentUS.getMLRPUA().toString() + ")";
						else
							return MASSFRAC + " (" + d_currentUS.getMassFractionUnit() + ")";

					case 2:
						return Intl.intl("Ramp-Up Type");

					case 3:
						return Intl.intl("Ramp Value");

					default:
						return null;
				}
			}

			/**
			 * {@inheritDoc}<br><br>
			 *
			 * This versions always returns <code>false</code> for column 0
			 */
			public boolean isCellEditable(int rowIndex, int columnIndex)
			{
				// Species are fixed per row. The ramp value can be edited only after a non-default
				// ramp-up type is chosen in column 2.
				if (columnIndex == 0)
					return false;
				else if (columnIndex == 3)
				{
					String val = (String)d_table.getValueAt(rowIndex, 2);
					if (val != null && !val.equals(DEFAULT) && !val.equals(""))
						return true;
					else
						return false;
				}
				else
					return true;
			}
		}

		private class RampUpValueClipboard
			extends DefaultTableClipboard
		{
 			public boolean pasteObject(guiTable table, Object obj, int row, int column)
			{
				// A null clipboard object is never pasted.
				if (obj == null)
					return false;

				boolean rv = false;
				if (obj instanceof UnitDouble)
					rv = super.pasteObject(table, obj, row, column);
				else if (obj instanceof Ramp)
				{
					Ramp ramp = (Ramp) obj;

					PyroMod mod = EltaBex.getApp().getMediator();

					// Insert the objects the ramp depends on that are not yet
					// part of the model.
					DepSnapshot snap = new DepSnapshot(Collections.singleton(ramp));
					snap.takeSnapshot(ramp);
					List inst = new ArrayList();
					for (IPyroObject obj2 : snap.getAllDependedOn())
					{
						if (obj2.getDomain() != mod)
							inst.add(obj2);
					}
					Actions.PasteInfo info = Actions.taskInsertObjects(mod, inst,
						new Actions.UIPasteCallback(mod)
						{
							public Actions.PasteOverwrite getReplaceModelObject(
								IPyroObject existing, IPyroObject obj)
								throws CancellationException
							{
								// keep the existing object
								return Actions.PasteOverwrite.KEEP_EXISTING;
							}
						}, 2);

					// The paste goes ahead only if every planned command is of kind 1 and yields a
					// model object. Otherwise nothing is inserted and the paste returns false.
					boolean canPaste = true;
					for (Actions.PasteCommand cmd : info.commands.values())
					{
						if (cmd.command != 1 ||
							!(cmd.param instanceof IPyroObject))
						{
							canPaste = false;
							break;
						}
					}
					if (canPaste)
					{
						info.task.run();
						// now, make sure we update the references to the new
						// objects.
						for (IPyroObject origObj : (List<IPyroObject>)inst)
						{
							IPyroObject rampObj = (IPyroObject)info.commands.get(origObj).param;
							for (Dependency dep : snap.getDependents(origObj))
							{
								if (dep.source == ramp)
									ramp.taskReplaceDep(origObj, rampObj).run();
							}
						}
						rv = super.pasteObject(table, ramp, row, column);
					}
				}
				else
				{
					// Other clipboard content is parsed as text into a UnitDouble. Any failure
					// while parsing or pasting leaves the cell as it was and returns false.
					String str = obj.toString();
					try
					{
						rv = super.pasteObject(table,
							Global.parseUnitDouble(str, UnitSystem.getSource(2).getUnit()), row, column);
					}
					catch (Throwable e)
					{
						rv = false;
					}
				}
				return rv;
			}
		}
	}

	private class HRPanel
		extends guiPanel
	{
		// radio button for hrrpua or mlrpua
		private JRadioButton d_hrrpuaRB, d_mlrpuaRB;
		// value field for hrrpua, mlrpua & extinguish coeff
		private ValueField<UnitDouble> d_hrrpua, d_mlrpua, d_extCoeff;
		// time function editor: for hrrpua, time varying
		private final TimeFunctionEditor d_RampTimeEditor;

		public HRPanel(String title)
		{
			setLayout(new GridBagLayout());
			int row = 0;
			// add labels & value fields
			GridBagUtil.add(this, new TitleSeparator(title), 0, row++,
				0, 1, 12, 12, 6, 0, 2, 1.0, 0.0, 17);
			d_hrrpuaRB = new JRadioButton(Intl.intl("Heat Release Rate Per Area (HRRPUA)")+":");
			d_hrrpuaRB.setToolTipText("HRRPUA");
			d_hrrpua = ValueFields.udFld(UnitSystem.getSource(22));
			GridBagUtil.add(this, d_hrrpuaRB, 0, row,
				2, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_hrrpua, 2, row++,
				1, 1, 0, 0, 6, 12, 2, 0.0, 0.0, 17);

			// mlrpua

			d_mlrpuaRB = new JRadioButton(Intl.intl("Mass Loss Rate") + ":");
			d_mlrpuaRB.setToolTipText("MLRPUA");
			d_mlrpua = ValueFields.udFld(UnitSystem.getSource(44));
			GridBagUtil.add(this, d_mlrpuaRB, 0, row,
				2, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_mlrpua, 2, row++,
				1, 1, 0, 0, 6, 12, 2, 0.0, 0.0, 17);

			// ramp-up time function
			d_RampTimeEditor = newTimeFuncEditor();
			d_RampTimeEditor.addToPanel(this, 0, row++, 0, 30, 6, 12);

			// Extinguishing Coefficient
			guiLabel elabel = new guiLabel(Intl.intl("Extinguishing Coefficient") + ":");
			elabel.setToolTipText("E_COEFFICIENT");
			d_extCoeff = ValueFields.udFld(UnitSystem.getSource(21));
			GridBagUtil.add(this, elabel, 0, row,
				2, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_extCoeff, 2, row++,
				1, 1, 0, 0, 6, 12, 2, 0.0, 0.0, 17);

			// add glue for maximum effect
			GridBagUtil.addGlue(this);

			// add radio button group
			d_hrrpuaRB.setSelected(true);
			// The MLRPUA field starts disabled to match the initial HRRPUA selection. From then on
			// LinkStatus keeps each field enabled only while its radio button is selected.
			d_mlrpua.setEnabled(false);
			ButtonGroup sg = new ButtonGroup();
			sg.add(d_hrrpuaRB);
			sg.add(d_mlrpuaRB);
			ItemListener il = new ItemListener(){
				public void itemStateChanged(ItemEvent e)
				{
					setModified(true);
					getComm().touch(e);
				}
			};
			d_hrrpuaRB.addItemListener(il);
			d_mlrpuaRB.addItemListener(il);

			LinkStatus.link(d_mlrpuaRB, new Component[] {d_mlrpua});
			LinkStatus.link(d_hrrpuaRB, new Component[] {d_hrrpua});
		}

		/**
		 * Fields are first reset to HeatRelease defaults, so a null heat release shows the
		 * defaults with HRRPUA selected. The ramp-up editor is not reset on null.
		 */
		public void loadData(HeatRelease hr)
		{
			d_hrrpuaRB.setSelected(true);
			d_hrrpua.setValue(new HeatRelease.HRRType().val);
			d_mlrpua.setValue(new HeatRelease.MLRType().val);
			d_extCoeff.setValue(new HeatRelease().d_extingCoeff);

			if (hr == null)
				return;

			if (hr.d_type instanceof HeatRelease.HRRType)
			{
				d_hrrpuaRB.setSelected(true);
				d_hrrpua.setValue(hr.d_type.val);
			}
			else
			{
				d_mlrpuaRB.setSelected(true);
				d_mlrpua.setValue(hr.d_type.val);
			}

			d_RampTimeEditor.loadFunction(hr.d_type.func);
			d_extCoeff.setValue(hr.d_extingCoeff);
		}

		/**
		 * The ramp-up editor is checked as well as the panel's own fields.
		 */
		public boolean validateData(boolean silent, boolean strict)
		{
			return super.validateData(silent,strict) &&
				d_RampTimeEditor.validateData(silent,strict);
		}

		/**
		 * Only the value that goes with the selected radio button is saved; the other field is
		 * ignored. Both kinds share the same ramp-up function and extinguishing coefficient.
		 */
		public HeatRelease saveData()
		{
			TimeFunction tf = d_RampTimeEditor.saveFunction();

			if (d_hrrpuaRB.isSelected())
			{
				UnitDouble hrrpua = (UnitDouble) d_hrrpua.getValue();
				return new HeatRelease(new HeatRelease.HRRType(hrrpua, tf), (UnitDouble)d_extCoeff.getValue());
			}
			else
			{
				UnitDouble mlrpua = (UnitDouble) d_mlrpua.getValue();
				return new HeatRelease(new HeatRelease.MLRType(mlrpua, tf), (UnitDouble)d_extCoeff.getValue());
			}
		}
	}

	private class BurnerPanel
		extends guiPanel
	{
		private final HRPanel d_hrPanel;

		public BurnerPanel()
		{
			setLayout(new GridBagLayout());

			d_hrPanel = new HRPanel(Intl.intl("Heat Release"));

			GridBagUtil.add(this, d_hrPanel, 0, 0,
				1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, 17);

			GridBagUtil.addGlue(this);
		}

		public HeatRelease getHeatRelease()
		{
			return d_hrPanel.saveData();
		}

		public void loadData(HeatRelease hr)
		{
			d_hrPanel.loadData(hr);
		}
	}

	private static class SlipData
	{
		private final String FREE_SLIP = Intl.intl("Free Slip");
		private final String NO_SLIP = Intl.intl("No Slip");
		private final String ROUGH_SLIP = Intl.intl("Default Slip");

		private final guiComboBox<String> d_slipCB;
		private final guiLabel d_roughnessLbl;
		private final ValueField<UnitDouble> d_roughnessFld;

		public SlipData()
		{
			d_slipCB = new guiComboBox(new Object[] {ROUGH_SLIP, FREE_SLIP, NO_SLIP});
			d_roughnessLbl = new guiLabel(Intl.intl("Roughness:"));
			d_roughnessFld = ValueFields.udFld(UnitSystem.getSource(0));

			// Only selection events update the roughness field, so the matching deselection event
			// does not toggle it a second time.
			d_slipCB.addItemListener(new ItemListener()
				{
					public void itemStateChanged(ItemEvent e)
					{
						if (e.getStateChange() == ItemEvent.SELECTED)
							updateRoughVis();
					}
				});

			// Sets the initial visibility to match the default selection, Default Slip.
			updateRoughVis();
		}

		private void updateRoughVis()
		{
			// The combo box items are these same String instances, so a reference comparison
			// matches the selection here and in saveData.
			boolean v = d_slipCB.getSelectedItem() == ROUGH_SLIP;
			d_roughnessLbl.setVisible(v);
			d_roughnessFld.setVisible(v);
		}

		public void add(GridBagHelper helper)
		{
			helper.addRow(new Object[] {
					Intl.intl("Tangential Boundary Condition:"),
					d_slipCB,
					d_roughnessLbl, d_roughnessFld, 1.0
				});
		}

		/**
		 * Roughness is reset to 0 m first so that a slip other than rough does not keep a stale
		 * value. A slip of an unknown kind leaves the combo box unchanged.
		 */
		public void loadData(ISlip slip)
		{
			d_roughnessFld.setValue(new UnitDouble(0.0, SI.METER));
			if (slip instanceof ISlip.FreeSlip)
				d_slipCB.setSelectedItem(FREE_SLIP);
			else if (slip instanceof ISlip.NoSlip)
				d_slipCB.setSelectedItem(NO_SLIP);
			else if (slip instanceof ISlip.RoughSlip)
			{
				d_slipCB.setSelectedItem(ROUGH_SLIP);
				ISlip.RoughSlip rslip = (ISlip.RoughSlip)slip;
				d_roughnessFld.setValue(rslip.roughness);
			}
		}

		/**
		 * Rough slip is the only kind that carries data. Free and no slip return shared constants.
		 */
		public ISlip saveData()
		{
			String item = (String) d_slipCB.getSelectedItem();
			if (item == FREE_SLIP)
				return ISlip.FREE_SLIP;
			else if (item == NO_SLIP)
				return ISlip.NO_SLIP;
			else if (item == ROUGH_SLIP)
				return new ISlip.RoughSlip((UnitDouble) d_roughnessFld.getValue());
			else
			{
				// Shouldn't reach here.
				assert false;
				return null;
			}
		}
	}
}
