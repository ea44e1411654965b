package eltabex.gui.boundcond;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

public class SurfacePanel extends guiPanel implements IEditor<Surface>
{
	private final JTabbedPane d_tabs;
	private final SurfacePanel d_surfPanel;
	private final SpecInjPanel d_specInjPanel;
	
	private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
	
	private ExSpecList d_exSpecList; 
	
	
	private class PartInjPanel extends guiPanel
	{
		//GUI Items 
		private guiCheckBox d_emitPartCB;
		private guiIntField d_nppc;
		private final guiLabel d_massFluxLab;
		private final ValueField<UnitDouble> d_massFlux;
		private final ValueField<UnitDouble> d_dtInsert;
		private final TimeFunctionEditor d_mfFuncEditor;
		
		private final ParticleComboBox d_particleCombo;
		
		//Constructor
		public PartInjPanel()
		{			
			super();
			
			setLayout(new GridBagLayout());
			
			int row = 0;
			
			d_emitPartCB = new guiCheckBox(Intl.intl("Emit Particles"));
			
			guiLabel partTypeLab = new guiLabel(Intl.intl("Particle Type")+":");
			d_particleCombo = new ParticleComboBox(EltaBex.getApp().getMediator().getPartList(), null, null);
			JButton editPartButton = new JButton(Intl.intl("Edit Particles")+"...");
			
			guiLabel nppcLab = new guiLabel(Intl.intl("Number of Particles Per Cell")+":");
			d_nppc = new guiIntField(1);
			
			guiLabel dtInsertLab = new guiLabel(Intl.intl("Insertion Interval:"));
			d_dtInsert = ValueFields.udFld(0.01, SI.SECOND, UnitSystem.getSource(2));
			
			//mass flux fields
			d_mfFuncEditor = newTimeFuncEditor();
			d_massFluxLab = new guiLabel(Intl.intl("Mass Flux")+":");
			d_massFluxLab.setToolTipText("PARTICLE_MASS_FLUX"); //NOI18N
			d_massFlux = ValueFields.udFld(UnitSystem.getSource(44));
			
			d_massFluxLab.setEnabled(false);
			d_massFlux.setEnabled(false);
			
			ActionListener partCBListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					//If the action comes from the "Edit Particles" button
					if(ae.getSource() instanceof JButton)
					{
						Actions.editParticles((Particle)d_particleCombo.getSelectedItem());
						// After editing, the selected particle may be gone; the first remaining
						// particle is picked so the combo does not stay empty.
						if( (d_particleCombo.getSelectedItem() == null) && (d_particleCombo.getItemCount() > 0) )
							d_particleCombo.setSelectedIndex(0);
					}
					
					updateMassFluxStatus();
				}
			};
			
			GridBagUtil.add(this,d_emitPartCB,0,row++, 2,1, 12,12, 6,12, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
			
			GridBagUtil.add(this,partTypeLab,0,row, 2,1, 0,30, 6,12, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
			GridBagUtil.add(this,d_particleCombo,2,row, 1,1, 0,0, 6,12, GridBagConstraints.HORIZONTAL, 0,0, GridBagConstraints.WEST);
			GridBagUtil.add(this,editPartButton,3,row++, 1,1, 0,0, 6,12, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
			
			GridBagUtil.add(this,nppcLab,0,row, 2,1, 0,30, 6,12, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
			GridBagUtil.add(this,d_nppc,2,row++, 1,1, 0,0, 6,12, GridBagConstraints.HORIZONTAL, 0,0, GridBagConstraints.WEST);
			
			GridBagUtil.add(this,dtInsertLab,0,row, 2,1, 0,30, 6,12, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
			GridBagUtil.add(this,d_dtInsert,2,row++, 1,1, 0,0, 6,12, GridBagConstraints.HORIZONTAL, 0,0, GridBagConstraints.WEST);
			
			GridBagUtil.add(this,d_massFluxLab,0,row, 2,1, 0,30, 6,12, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
			GridBagUtil.add(this,d_massFlux,2,row++, 1,1, 0,0, 6,12, GridBagConstraints.HORIZONTAL, 0,0, GridBagConstraints.WEST);
			
			d_mfFuncEditor.addToPanel(this, 0, row++, 0, 48, 6, 12);
			
			//Add glue
			GridBagUtil.addGlue(this);
			
			LinkStatus.link(d_emitPartCB,
					new Component[]{partTypeLab,d_particleCombo,editPartButton,nppcLab,d_nppc,dtInsertLab,
					d_dtInsert,d_massFluxLab,d_massFlux});
			LinkStatus.link(d_emitPartCB, d_mfFuncEditor.getComponents());
			
			d_emitPartCB.addActionListener(partCBListener);
			d_particleCombo.addActionListener(partCBListener);
			editPartButton.addActionListener(partCBListener);
		}
		
		private void updateMassFluxStatus()
		{
			Particle selPart = (Particle)d_particleCombo.getSelectedItem();
			// Mass flux applies only while emitting with a non-tracer particle selected; tracer
			// particles and an empty selection disable it.
			boolean enabled = d_emitPartCB.isSelected() && (selPart != null) && (!selPart.isType(Particle.Type.TRACER));
			
			d_massFluxLab.setEnabled(enabled);
			d_massFlux.setEnabled(enabled);
			for(Component c:d_mfFuncEditor.getComponents())
				c.setEnabled(enabled);
		}
		
		
		/**
		 * Loads a given data set into the GUI. The data set may be null, in which case the
		 * fields are loaded with default values.
		 * @param data - the data set to load.
		 */
		public void loadData(ParticleInjection data)
		{
			// Fields are first reset to the defaults of a new ParticleInjection, so values from a
			// previously loaded surface never remain when the data is null or has no mass flux.
			d_nppc.setValue((new ParticleInjection()).d_numPartsPerCell);
			
			//load default mass flux and time function
			TimeBasedValue<UnitDouble> defMF = new ParticleInjection().getMassFlux();
			((ValueField<UnitDouble>)d_massFlux).setValue( (defMF!=null)?defMF.val:null );
			d_mfFuncEditor.loadFunction((defMF!=null)?defMF.func:TimeFunction.newDefault());
			
			// A null injection or one without a particle both count as "not emitting".
			if( (data == null) || (data.getParticle() == null) )
			{
				d_emitPartCB.setSelected(false);
				
				//Try to select tracer particle by default.
				for(int i=0; i<d_particleCombo.getItemCount(); i++)
					if( ((Particle)d_particleCombo.getItemAt(i)).isType(Particle.Type.TRACER) )
					{
						d_particleCombo.setSelectedIndex(i);
						// Returning here skips the mass-flux status update; the check box was just
						// cleared, so the fields stay as disabled by the check box link.
						return;
					}
				return;
			}
			else
			{
				d_emitPartCB.setSelected(true);
				d_particleCombo.setSelectedItem(data.getParticle());
				
				d_nppc.setValue(data.d_numPartsPerCell);
				
				d_dtInsert.setValue(data.d_dtInsert);
				
				TimeBasedValue<UnitDouble> tbv = data.getMassFlux();
				if(tbv != null)
				{
					d_massFlux.setValue(tbv.val);
					d_mfFuncEditor.loadFunction(tbv.func);
				}
			}
			updateMassFluxStatus();
		}

		@Override
		public boolean validateData(boolean showMessage, boolean highlight)
		{
			return super.validateData(showMessage, highlight)
			&& d_mfFuncEditor.validateData(showMessage, highlight);
		}
		
		/**
		 * Returns null when particles are not emitted, which loadData reads back as an unchecked
		 * box.
		 */
		public ParticleInjection saveData()
		{
			//If the "Emit Particles" checkbox is selected
			if(d_emitPartCB.isSelected())
			{
				TimeBasedValue<UnitDouble> mf = null;
				// The enabled state from updateMassFluxStatus decides whether a mass flux is
				// saved; when it is disabled the injection gets a null mass flux.
				if(d_massFlux.isEnabled())
				{
					UnitDouble massFlux = d_massFlux.getValue();
					
					mf = new TimeBasedValue<UnitDouble>(massFlux, d_mfFuncEditor.saveFunction());
				}
				
				return new ParticleInjection((Particle)d_particleCombo.getSelectedItem(),
					(Integer) d_nppc.getValue(),
					mf,
					d_dtInsert.getValue());
			}
			else
			{
				return null;
			}
		}
	}
	
	
	private class SpecInjPanel extends guiPanel
	{
		private class ExSpecRenderer extends DefaultTableCellRenderer 
		{
			public Component getTableCellRendererComponent(JTable table, 
					Object value, 
					boolean isSelected,boolean hasFocus, 
					int row, int col) 
			{
				Component comp = super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,col);
				ExSpec es = (ExSpec) value;
				
				setText(es.getName());
				
				return comp;
			}
		}
		

		
		//GUI Items
		private final guiTableEditor d_editor;
		private final guiTable d_table;
		private final guiRadioButton d_massFracRB;
		private final guiRadioButton d_massFluxRB;
		
		private final String DEFAULT = TimeFunctionEditor.STR_DEFAULT;
		private final String TANH = TimeFunctionEditor.STR_TANH;
		private final String TSQUARED = TimeFunctionEditor.STR_TSQUARED;
		private final String CUSTOM = TimeFunctionEditor.STR_CUSTOM;
		
		private final String MASSFRAC = Intl.intl("Mass Fraction");
		private final String MASSFLUX = Intl.intl("Mass Flux");
		
		private Map<ExSpec, Integer> d_esMap; 
		private ExSpec[] d_availExSpec; 
		
		public SpecInjPanel()
		{
			
			
			super();
			d_esMap = null;
			d_availExSpec = null;
			
			setLayout(new GridBagLayout());
			
			d_massFracRB = new guiRadioButton(String.format(Intl.intl("Inject by Mass Fraction (%1$s)"),
							d_currentUS.getMassFractionUnit().toString()));
			d_massFluxRB = new guiRadioButton(String.format(Intl.intl("Inject by Mass Flux (%1$s)"),
							d_currentUS.getMLRPUA().toString()));
			
			//by default, select the mass fraction button
			d_massFracRB.setSelected(true);
			
			//Add both RB to group
			ButtonGroup injectGroup = new ButtonGroup();
			injectGroup.add(d_massFluxRB);
			injectGroup.add(d_massFracRB);
			
			//Create injection options listener
			ItemListener injPartListener = new ItemListener(){
				
				// Both buttons share one listener; the header is rebuilt from the selected button
				// so it follows a change from either side.
				public void itemStateChanged(ItemEvent ie){
					//If mass fraction radio button is selected
					if(d_massFracRB.isSelected())
					{
						d_table.getColumnModel().getColumn(1).setHeaderValue(MASSFRAC+" ("+d_currentUS.getMassFractionUnit().toString()+")");
					}
					else
					{
						d_table.getColumnModel().getColumn(1).setHeaderValue(MASSFLUX+" ("+d_currentUS.getMLRPUA().toString()+")");
					}
					d_table.forceColumnUpdate();					
				}
			};
			d_massFluxRB.addItemListener(injPartListener);
			d_massFracRB.addItemListener(injPartListener);
			
			//Editor and renderer for constant values in the ramp column
			guiTable.UnitDoubleEditor defUnitEditor = new guiTable.UnitDoubleEditor(UnitSystem.getSource(2).getUnit(),UnitDoubleVR.above(0, SI.SECOND,true),false);
			guiTable.UnitDoubleRenderer defUnitRenderer = new guiTable.UnitDoubleRenderer();
			
			final RampTableCell rampCell = new RampTableCell(this);
			
			
			d_table = new guiTable(new SpecInjTable(),0) 
			{
				@Override
				public TableCellRenderer getCellRenderer(int row, int column) {
					// Column 3 holds either a Ramp or a constant, so its renderer and editor are
					// chosen per cell and not per column.
					if(column == 3) {
						if(isRampType(row, column)) {
							return rampCell;
						}
						else {
							return defUnitRenderer;
						}
					}
					else
					{
						return super.getCellRenderer(row, column);
					}
				}
				
				@Override
				public TableCellEditor getCellEditor(int row, int column) {
					if(column == 3) {
						if(isRampType(row, column)) {
							return rampCell;
						}
						else {
							return defUnitEditor;
						}
					}
					else
					{
						return super.getCellEditor(row, column);
					}
				}

				// A cell counts as a ramp when it already holds a Ramp, or when it is still empty
				// while column 2 says custom, so an empty custom row gets the ramp editor and not
				// the constant-value editor.
				private boolean isRampType(int row, int column) {
					Object value = getValueAt(row, column);
					if(value instanceof Ramp) {
						return true;
					} else if( value == null && CUSTOM.equals(getValueAt(row, 2))){
						return true;
					} else {
						return false;
					}
				}
			};
			d_table.getColumnModel().getColumn(0).setCellRenderer(new ExSpecRenderer());
			d_table.getColumnModel().getColumn(1).setCellEditor(new guiTable.guiDoubleEditor());
			d_table.getColumnModel().getColumn(1).setCellRenderer(new guiTable.guiDoubleRenderer());
			d_table.setColumnOptions(2, new String[] {DEFAULT, TANH, TSQUARED, CUSTOM});
			
			//Set up the table to accept standard delimited column pastes into the ramp value cells.
			d_table.setClipboard(3, new RampUpValueClipboard());

			d_table.getColumnModel().getColumn(0).setPreferredWidth(120);
			d_table.getColumnModel().getColumn(1).setPreferredWidth(50);
			d_table.getColumnModel().getColumn(2).setPreferredWidth(50);
			d_table.getColumnModel().getColumn(3).setPreferredWidth(100);		
			
			//
			//Add a table listener to keep the "Value" column consistent with the "Function" 
			//selection column, and the "Function" column consistent with edited values.
			//
			d_table.getModel().addTableModelListener(new TableModelListener() {
				@Override
				public void tableChanged(TableModelEvent e) {
					// Changing column 2 rewrites column 3 and changing column 3 rewrites column 2,
					// so each write fires this listener again; the Objects.equals guards stop the
					// loop once mode and value agree.
					if(e.getColumn() == 2 || 
							e.getColumn() == 3) {
						// The first and last row come from the event, so a multi-row change such
						// as a column paste is handled row by row.
						for(int row = e.getFirstRow(); row <= e.getLastRow(); row++) {
							String mode = (String) d_table.getValueAt(row, 2);
							Object ramp = d_table.getValueAt(row, 3);
							
							if(e.getColumn() == 2) {//If the user changed the mode...
								Object newRamp = ramp;
								// Mode strings are compared by reference, which only works because
								// the option list in column 2 holds these same String constants; a
								// mode string built any other way falls through to the constant
								// branch.
								if(CUSTOM == mode && !(ramp instanceof Ramp)) {
									//empty ramp
									newRamp = new Ramp(Collections.EMPTY_LIST, RampInputs.TIME, 28);
								} else if(DEFAULT == mode) {
									//default value
									newRamp = TimeFunction.newDefault().val;
								} else if(mode != null && mode != CUSTOM && !(ramp instanceof UnitDouble)) {
									//default constant
									newRamp = SIUS.newud(1, 2);
								}
								if(!Objects.equals(newRamp, ramp)) {
									d_table.setValueAt(newRamp, row, 3);
								}
							} else if(e.getColumn() == 3) {//Or the user editing the ramp value...
								String newMode = mode;
								if(ramp instanceof Ramp) {
									//goes straight to custom.
									newMode = CUSTOM;
								} else if(ramp instanceof UnitDouble) {
									// A plain constant left under a custom mode is moved to tanh;
									// under default, tanh or t-squared the mode is kept.
									if(CUSTOM.equals(mode)) {
										//goes to tanh
										newMode = TANH;
									}
								}
								if(!Objects.equals(mode, newMode)) {
									d_table.setValueAt(newMode, row, 2);
								}
							}
								
						}
					}
				}
			});			
			
			d_editor = new guiTableEditor(d_table,0);
			d_table.autoSizeColumns(100);
	
			GridBagUtil.add(this,d_massFracRB,0,0, 2,1, 12,12, 6,0, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
			GridBagUtil.add(this,d_massFluxRB,0,1, 2,1, 0,12, 0,0, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
			GridBagUtil.add(this,d_editor,0,4, 10,1, 12,12, 12,12, GridBagConstraints.BOTH, 1,1);
		}

		
		/**
		 * The radio buttons are shown only when both options are allowed; with just one allowed it
		 * is selected and both are hidden.
		 */
		public void setInjectionOptions(boolean massFluxEnabled, boolean massFracEnabled) {
			//At least one must be enabled.
			assert(massFluxEnabled || massFracEnabled);
			
			d_massFluxRB.setEnabled(massFluxEnabled);
			d_massFracRB.setEnabled(massFracEnabled);
			
			boolean bothEnabled = true;
			if(massFluxEnabled&&!massFracEnabled) {
				bothEnabled = false;
				d_massFluxRB.setSelected(true);
			} else if(massFracEnabled&&!massFluxEnabled) {
				bothEnabled = false;
				d_massFracRB.setSelected(true);
			}
			
			d_massFluxRB.setVisible(bothEnabled);
			d_massFracRB.setVisible(bothEnabled);
		}


		@Override
		public boolean validateData(boolean showMessage, boolean highlight)
		{	
			if(!super.validateData(showMessage, highlight)) return false;
			
			//if the tab is actually in the display right now, then have a look
			if ( d_tabs.indexOfComponent(d_specInjPanel) > -1 )
			{
				if (!isRampTableSet())
				{
					if (highlight)
						d_tabs.setSelectedComponent(d_specInjPanel);
					if (showMessage)
						guiDialog.showInvalidEntryMessage(this,
								Intl.intl("Included species cannot have empty ramp value tables."));
					return false;
				}
			}
			
			//Check for illegal table cell entries
			for (int row=0; row<d_table.getRowCount(); row++) {
				if (d_table.getValueAt(row,1)==null || d_table.getValueAt(row,2) ==null
						|| d_table.getValueAt(row,3) == null) {
					d_table.flagInvalidCell(row, -1, showMessage, highlight, Intl.intl("Empty cells are not allowed"));
					return false;
				}				
			}

			//Check mass fraction cells to ensure that the allowed minimum value is respected
			for (int row=0; row<d_table.getRowCount(); row++)
			{
				// Column 1 is checked for negatives in both injection modes, not only for mass
				// fraction.
				Double massFrac = (Double)d_table.getValueAt(row,1);
				if ( (massFrac != null) && (massFrac<0) )
				{
					if (highlight)
					{
						d_surfPanel.d_tabs.setSelectedComponent(d_surfPanel.d_specInjPanel);
						d_table.setRowSelectionInterval(row,row);
						d_table.setColumnSelectionInterval(1,1);
					}
					if (showMessage)
						guiDialog.showInvalidEntryMessage(d_surfPanel,Intl.intl("The value must be positive."));
					return false;
				}
			}
			return true;
		}

		
		/**
		 * Load data from the given species injection list.
		 * @param data
		 */
		public void loadData(SpecInjList data)
		{
			/*
			 * Clear the table
			 */
			d_table.selectAll();
			// The table is emptied before each load, so rows never carry over from a previous
			// surface.
			d_table.removeSelectedRows();
			
			// Select mass fraction option by default
			d_massFracRB.setSelected(true);
			
			// Update the d_esMap and the d_availExSpec field. 
			Collection<ExSpec> sorted = Util.sort(d_exSpecList);
			d_availExSpec = sorted.toArray(new ExSpec[sorted.size()]);
			// Keyed by identity, so a species maps to its row only through the same object that
			// came from the current species list.
			d_esMap = new IdentityHashMap<ExSpec,Integer>();					
			
			// Prefill the table
			int row = 0;
			// Every available species gets a row with zero value and the default function; rows
			// are then overwritten only for species that appear in the injection list.
			for (ExSpec es: d_availExSpec) {					
				d_table.setValueAt(es,row,0);
				d_table.setValueAt(0.0,row,1);
				d_table.setValueAt(DEFAULT,row,2);
				d_table.setValueAt(TimeFunction.newDefault().val,row,3);
				d_esMap.put(es, row++);	
			}
		
			Unit compUnit = d_currentUS.getMassFractionUnit();
			Unit fluxUnit = d_currentUS.getUnit(45);
			
			// With no data the table keeps the prefilled defaults and mass fraction stays
			// selected.
			if( (data == null) || (data.getInjections() == null) )
				return;
			
			if (data.injType == 1) {
				d_table.getColumnModel().getColumn(1).setHeaderValue(this.MASSFRAC+" ("+compUnit+")");
				d_massFracRB.setSelected(true);
			}
			else {
				d_massFluxRB.setSelected(true);
				d_table.getColumnModel().getColumn(1).setHeaderValue(this.MASSFLUX+" ("+fluxUnit+")");
			}
				
			for(SpeciesInjection si : data.getInjections())		
			{
				// Every species in an injection must be among the prefilled rows; a species
				// missing from the list gives a null from the map and fails on unboxing.
				row = d_esMap.get(si.species).intValue();
				// UnitDouble values are read in the flux unit even when the list is in
				// mass-fraction mode; plain Double values are used as stored.
				double val = (si.val instanceof UnitDouble)?((UnitDouble)(si.val)).getValue(fluxUnit):((Double)(si.val)).doubleValue();
				d_table.setValueAt(val,row,1);				
				
				
				TimeFunction tf = si.func;
				String type = null;
				Object ramp = tf.val;
				// A function equal to the default is shown as the default mode with a fresh
				// default value, whatever its concrete type.
				if(TimeFunction.newDefault().equals(tf)) {
					type = DEFAULT;
					ramp = TimeFunction.newDefault().val;
				} else if(tf instanceof TimeFunction.Custom) {
					type = CUSTOM;
				} else if (tf instanceof TimeFunction.TanH) {
					type = TANH;
				} else if (tf instanceof TimeFunction.TSquared) {
					type = TSQUARED;
				}
			
				d_table.setValueAt(type,row,2);
				d_table.setValueAt(ramp,row,3);
				
			}
		}	
		

	}

}
