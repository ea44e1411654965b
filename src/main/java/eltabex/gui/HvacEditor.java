/*
 * Edits three kinds of HVAC object (aircoil, fan, filter) through one panel that stacks one
 * sub-editor per kind in a CardLayout. On init it shows the card that matches the object's runtime
 * class. Preview and commit are forwarded to whichever sub-editor init last picked, so init should
 * run before either of them. Each sub-editor copies object properties into its widgets in init,
 * checks them in validateData and writes them back in save. Preview calls save directly after a
 * silent validation, while commit wraps save in a one-time task handed to a task manager. Radio
 * buttons pick a model per object, and save writes back only the picked model's fields.
 */
package eltabex.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JTabbedPane;
import javax.swing.table.TableColumn;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.IHvacObject;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;

/**
 * The outer editor has no input widgets of its own; it routes init, preview and commit to one of
 * its three sub-editors.
 */
public class HvacEditor extends guiPanel implements IEditor<IHvacObject> {

	private IEditor<IHvacObject> d_aircoilEditor;
	private IEditor<IHvacObject> d_fanEditor;
	private IEditor<IHvacObject> d_filterEditor;
	/**
	 * The sub-editor that preview and commit delegate to. Init replaces it; before any init it is
	 * the fan editor, so it matches the card shown at start.
	 */
	private IEditor<IHvacObject> d_currentEditor;

	public HvacEditor(PyroMod theDomain, UnitSystem theUnitSystem) {
		d_aircoilEditor = new AircoilEditor(theDomain, theUnitSystem);
		d_fanEditor = new FanEditor(theDomain, theUnitSystem);
		d_filterEditor = new FilterEditor(theDomain, theUnitSystem);

		d_currentEditor = d_fanEditor;

		// These card names are the keys init passes to CardLayout.show, so the two places must
		// stay in step.
		setLayout(new CardLayout());
		add(d_aircoilEditor.getEditorPanel(), "AIRCOIL");
		add(d_fanEditor.getEditorPanel(), "FAN");
		// CardLayout starts on the first card added, AIRCOIL. The next call after this line moves
		// it to the second card, FAN, so the visible card matches d_currentEditor.
		add(d_filterEditor.getEditorPanel(), "FILTER");
		((CardLayout) getLayout()).next(this);

		setModified(false);
		// The editor starts disabled and stays so until init receives a non-null object.
		setEnabled(false);
	}

	/**
	 * Enables or disables only the three sub-editor panels; this override does not pass the state
	 * to super for the outer panel.
	 */
	@Override
	public void setEnabled(boolean theEnabled) {
		d_aircoilEditor.getEditorPanel().setEnabled(theEnabled);
		d_fanEditor.getEditorPanel().setEnabled(theEnabled);
		d_filterEditor.getEditorPanel().setEnabled(theEnabled);
	}

	/**
	 * A null object disables all sub-editors and keeps the current card and delegate. Otherwise
	 * the runtime class picks both the delegate and the card: an HvacFilter, for example, sets
	 * d_currentEditor to the filter editor and shows FILTER before that editor loads its fields.
	 */
	@Override
	public void init(IHvacObject theDataObj) {
		setEnabled(theDataObj != null);
		if (theDataObj == null) {
			return;
		}

		d_currentEditor = null;
		if (theDataObj instanceof HvacAircoil) {
			d_currentEditor = d_aircoilEditor;
			((CardLayout) getLayout()).show(this, "AIRCOIL");
		} else if (theDataObj instanceof HvacFan) {
			d_currentEditor = d_fanEditor;
			((CardLayout) getLayout()).show(this, "FAN");
		} else if (theDataObj instanceof HvacFilter) {
			d_currentEditor = d_filterEditor;
			((CardLayout) getLayout()).show(this, "FILTER");
		} else {
			assert false;
		}

		d_currentEditor.init(theDataObj);
		// Marks the outer panel unmodified after the chosen sub-editor has filled its widgets.
		setModified(false);
	}

	/**
	 * Returns what the current sub-editor returns. For these sub-editors that is null when silent
	 * validation fails and otherwise the same object, already updated.
	 */
	@Override
	public IHvacObject preview(IHvacObject theDataObj) {
		return d_currentEditor.preview(theDataObj);
	}

	/**
	 * The sub-editor's commit hands its save to a task manager. The outer modified flag is then
	 * cleared whatever the result.
	 */
	@Override
	public IHvacObject commit(IHvacObject theDataObj) {
		IHvacObject _rv = d_currentEditor.commit(theDataObj);
		setModified(false);
		return _rv;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	/**
	 * Common base for the three sub-editors. Each one supplies save and its own init, validateData
	 * and commit, and they share this preview.
	 */
	public static abstract class AHvacEditor extends guiPanel implements
			IEditor<IHvacObject> {
		/**
		 * Copies widget values into theDataObj. thePreview is true when the call comes from
		 * preview and false when it comes from a commit task.
		 */
		protected abstract void save(IHvacObject theDataObj, boolean thePreview);

		/**
		 * Validates with no warnings and no exceptions, so previewing invalid input quietly
		 * returns null. Valid input is written straight into the given object, outside any task,
		 * and that same object is returned.
		 */
		@Override
		public IHvacObject preview(IHvacObject theDataObj) {
			if (!validateData(false, false)) {
				return null;
			}

			save(theDataObj, true);
			return theDataObj;
		}
	}

	/**
	 * Aircoil sub-editor with two heat transfer models: a fixed heat exchange rate paired with a
	 * time function, or four coolant properties.
	 */
	private static class AircoilEditor extends AHvacEditor {
		private final guiTextField d_id;
		private final guiTextField d_fyi;

		/**
		 * Provides the label, combo box and editor for the rate's time function. In save,
		 * saveFunction turns them into the TimeFunction stored with the rate.
		 */
		private TimeFunctionEditor d_heatRate;
		private final ValueField<UnitDouble> d_heatRateFld;

		private final ValueField<UnitDouble> d_coolCpFld;
		private final ValueField<UnitDouble> d_coolMassFlowRateFld;
		private final ValueField<UnitDouble> d_coolTempFld;
		private final ValueField<UnitDouble> d_efficiencyFld;

		private final guiRadioButton d_directBtn;
		private final guiRadioButton d_coolantBtn;

		public AircoilEditor(PyroMod theDomain, UnitSystem theUnitSystem) {

			GridBagHelper _mainLayout = new GridBagHelper(this, false);
			JTabbedPane _pages = new JTabbedPane();

			guiPanel _propPanel = new guiPanel();
			GridBagHelper _propsLayout = new GridBagHelper(_propPanel, true);

			_pages.addTab(Intl.intl("Properties"), _propPanel);

			guiLabel _idL = new guiLabel(Intl.intl("Aircoil Id: "));
			guiLabel _fyiL = new guiLabel(Intl.intl("Description: "));
			d_id = new guiTextField();
			d_id.setEditable(false);
			d_fyi = new guiTextField();
			d_fyi.setToolTipText(Intl.intl("FYI"));

			// A weight of 1.0 with REMAINING lets the id and description fields stretch over the
			// rest of their rows. The tab pane row below gives both weights as 1.0.
			_mainLayout.addRow(new Object[] { _idL, d_id, 1.0,
					GridBagHelper.REMAINING });
			_mainLayout.addRow(new Object[] { _fyiL, d_fyi, 1.0,
					GridBagHelper.REMAINING });
			_mainLayout.addRow(new Object[] { _pages, new double[] { 1.0, 1.0 },
					new int[] { GridBagConstraints.NONE,
							GridBagConstraints.NONE } });

			// Options for aircoil model
			d_directBtn = new guiRadioButton(Intl.intl("Direct"));
			d_coolantBtn = new guiRadioButton(Intl.intl("Coolant Properties"));

			// Placing both buttons in one group is what lets save write just one model's fields.
			new guiButtonGroup(new AbstractButton[] { d_directBtn, d_coolantBtn });
			TitleSeparator _modelTS = new TitleSeparator(Intl.intl("Heat Transfer Model"));

			
			// Panel for direct heat rate, indented within entire panel.
			guiPanel _directPanel = new guiPanel();
			GridBagHelper _directLayout = new GridBagHelper(_directPanel, false);
			guiLabel _directLbl = new guiLabel(Intl.intl("Heat Exchange Rate: "));
			d_heatRate = new TimeFunctionEditor(Intl.intl("Ramp-Up Time"), 29);
			d_heatRateFld = ValueFields.udFld(UnitSystem.getSource(78));
			_directLayout.addRow(new Object[] { _directLbl, d_heatRateFld });
			_directLayout.addRow(new Object[] { d_heatRate.getLabel(), d_heatRate.getCombo(), d_heatRate.getEditor() });
			_directLayout.finalizeRows();

			// LinkStatus ties the direct-rate panel to its button, so the panel follows the button
			// selection; the coolant panel is tied to its button the same way below.
			LinkStatus.link(d_directBtn, new Component[] { _directPanel });
			
			
			// Panel for coolant properties
			guiPanel _coolantPanel = new guiPanel();
			GridBagHelper _coolantLayout = new GridBagHelper(_coolantPanel, false);

			guiLabel _coolantLabels[] = { new guiLabel(Intl.intl("Coolant Specific Heat: ")),
										  new guiLabel(Intl.intl("Coolant Mass Flow Rate: ")),
										  new guiLabel(Intl.intl("Coolant Temperature: ")),
										  new guiLabel(Intl.intl("Heat Exchanger Efficiency: "))
										};

			d_coolCpFld = ValueFields.udFld(UnitSystem.getSource(11));
			d_coolMassFlowRateFld = ValueFields.udFld(UnitSystem.getSource(38));
			d_coolTempFld = ValueFields.udFld(UnitSystem.getSource(1));
			d_efficiencyFld = ValueFields.udFld(UnitSystem.getSource(28));

			_coolantLayout.addIdentRow(new Object[] { _coolantLabels[0], d_coolCpFld });
			_coolantLayout.addIdentRow(new Object[] { _coolantLabels[1], d_coolMassFlowRateFld });
			_coolantLayout.addIdentRow(new Object[] { _coolantLabels[2], d_coolTempFld });
			_coolantLayout.addIdentRow(new Object[] { _coolantLabels[3], d_efficiencyFld });

			LinkStatus.link(d_coolantBtn, new Component[] { _coolantPanel });
			
			
			// Fill in the properties page.
			_propsLayout.addFilledRow(_modelTS);
			
			_propsLayout.addRow(new Object[] { d_directBtn,  2 });
			_propsLayout.addIdentRow(new Object[] { _directPanel, 3 });

			_propsLayout.addRow(new Object[] { d_coolantBtn, 2 });
			_propsLayout.addRow(new Object[] { _coolantPanel, 3 });
			
			// Both helpers are finalized only after every row has been added. The tab pane was
			// placed in the main layout earlier, and its page is filled before either call.
			_mainLayout.finalizeRows();
			_propsLayout.finalizeRows();

		}

		@Override
		public void init(IHvacObject theDataObj) {
			// Loads the values of both models whatever model is active, so switching buttons shows
			// the stored values of the other model as well.
			if (theDataObj != null){
				HvacAircoil _obj = (HvacAircoil)theDataObj;
				
				d_id.setText(theDataObj.getName());
				d_fyi.setText(theDataObj.getDesc());
				
				
				
				// getFixedQ holds a value and its time function: the value goes to the number
				// field and the function goes to the combo box and editor.
				d_heatRateFld.setValue(_obj.getFixedQ().val);
				d_heatRate.loadFunction(_obj.getFixedQ().func);				
				
				d_coolCpFld.setValue((UnitDouble)(theDataObj.getProp("COOLANT_SPECIFIC_HEAT")));
				d_coolMassFlowRateFld.setValue((UnitDouble)(theDataObj.getProp("COOLANT_MASS_FLOW")));
				d_coolTempFld.setValue((UnitDouble)(theDataObj.getProp("COOLANT_TEMPERATURE")));
				d_efficiencyFld.setValue((UnitDouble)(theDataObj.getProp("EFFICIENCY")));
				
				
				
				// The stored model selects the matching button. A model value not listed in the
				// switch falls to default and leaves the earlier selection in place.
				HvacAircoil.Model _model = (HvacAircoil.Model)(theDataObj.getProp("opt_aircoil_model"));
				switch(_model){
				case COOLANT:
					d_coolantBtn.setSelected(true);
					break;				
				case FIXEDQ:
					d_directBtn.setSelected(true);
					break;
				default:
					break;
				}
			}
		}

		/**
		 * The time function is checked even when the coolant model is chosen, so an invalid
		 * ramp-up entry blocks saving in either mode.
		 */
		@Override
		public boolean validateData(boolean theShowWarning, boolean theThrowError) {
			// First check if all base properties are valid.
			if (!super.validateData(theShowWarning, theThrowError)) {
				return false;
			}

			// Validate heat rate as time function
			if (!d_heatRate.validateData(theShowWarning, theThrowError)) {
				return false;
			}
			return true;
		}

		@Override
		protected void save(IHvacObject theDataObj, boolean thePreview) {
			// Fires changedEvt before any field is written, then writes the description and only
			// the chosen model's fields. The other model's stored values stay as they were, and
			// with neither button selected only the description changes.
			HvacAircoil _obj = (HvacAircoil)theDataObj;
			_obj.changedEvt();
			_obj.setDesc(d_fyi.getText());
			
			if (d_directBtn.isSelected()){				
				// Direct heat exchanger mode
				UnitDouble q =  d_heatRateFld.getValue();
				TimeFunction tfu = d_heatRate.saveFunction();
				// Bundles the rate and its time function into one TimeBasedValue that replaces the
				// stored fixed rate.
				TimeBasedValue qq = new TimeBasedValue(q, tfu);
				_obj.setFixedQ(qq);				
				_obj.setProp("opt_aircoil_model", HvacAircoil.Model.FIXEDQ);
			}else if (d_coolantBtn.isSelected()){
				// Coolant properties model mode
							
				_obj.setProp("COOLANT_SPECIFIC_HEAT", (UnitDouble)d_coolCpFld.getValue());
				_obj.setProp("COOLANT_MASS_FLOW", (UnitDouble)d_coolMassFlowRateFld.getValue());
				_obj.setProp("COOLANT_TEMPERATURE", (UnitDouble)d_coolTempFld.getValue());
				_obj.setProp("EFFICIENCY", (UnitDouble)d_efficiencyFld.getValue());
				
				_obj.setProp("opt_aircoil_model", HvacAircoil.Model.COOLANT);
			}
			
		}

		/**
		 * Runs save through the application mediator's task manager under the label "Edit HVAC
		 * Aircoil", then clears the modified flag once exec returns. theDataObj is final because
		 * the anonymous task captures it.
		 */
		@Override
		public IHvacObject commit(final IHvacObject theDataObj) {
			// Commit the editor changes.
			AOneTimeTask _task = new AOneTimeTask() {
				@Override
				public void run() {
					save(theDataObj, false);
				}
			};
			EltaBex.getApp().getMediator().getTaskManager().exec(_task, Intl.intl("Edit HVAC Aircoil"));
			setModified(false);
			return theDataObj;

		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}
	}

	/**
	 * Fan sub-editor with a flow loss, an initial ramp-up time function and one of three fan
	 * models: quadratic, constant flow or a defined pressure-flow ramp.
	 */
	private static class FanEditor extends AHvacEditor {
		
		private final guiTextField d_idTF; 
		private final guiTextField d_fyi; 
		private final ValueField<UnitDouble> d_maxFlowFld;
		private final ValueField<UnitDouble> d_maxPressureFld;
		private final ValueField<UnitDouble> d_volFlowFld;
		private final ValueField<UnitDouble> d_lossFld;

		private final guiRadioButton d_quadBtn;
		private final guiRadioButton d_flowBtn;
		private final guiRadioButton d_rampBtn;
		
		private TimeFunctionEditor d_tauFan;
		/**
		 * Edits the fan curve built on HvacFan.PRESSUREFLOW_PROFILE. It is validated and saved
		 * only while the ramp button is selected.
		 */
		private VariantEditor d_pressureFlowRamp;
		
		public FanEditor(PyroMod theDomain, UnitSystem theUnitSystem) {
			// Main layout for entire panel.
			GridBagHelper _mainLayout = new GridBagHelper(this, false);
			JTabbedPane _pages = new JTabbedPane();

			guiPanel _propPanel = new guiPanel();
			GridBagHelper _propsLayout = new GridBagHelper(_propPanel, true);
			
			_pages.addTab(Intl.intl("Properties"), _propPanel);
			
			// Top ID and Description fields.
			guiLabel _idL = new guiLabel(Intl.intl("Fan Id: "));
			d_idTF = new guiTextField();
			d_idTF.setEditable(false);
			
			guiLabel _fyiL = new guiLabel(Intl.intl("Description: "));
			d_fyi = new guiTextField();
			d_fyi.setToolTipText(Intl.intl("FYI"));
			
			_mainLayout.addRow(new Object[] { _idL, d_idTF, 1.0, GridBagHelper.REMAINING });
			_mainLayout.addRow(new Object[] { _fyiL, d_fyi, 1.0, GridBagHelper.REMAINING });
			_mainLayout.addRow(new Object[] { _pages, new double[] { 1.0, 1.0 }, new int[] { GridBagConstraints.NONE, GridBagConstraints.NONE } });

			// Options for fan model
			d_quadBtn = new guiRadioButton(Intl.intl("Quadratic"));
			d_flowBtn = new guiRadioButton(Intl.intl("Constant Flow"));
			d_rampBtn = new guiRadioButton(Intl.intl("Defined Ramp"));
			new guiButtonGroup(new AbstractButton[] { d_quadBtn, d_flowBtn, d_rampBtn });
			
			// Separators
			TitleSeparator _modelTS = new TitleSeparator("Fan Model");
					
			// Quadratic model input fields: max flow rate and max pressure.
			guiLabel _maxFlowRate = new guiLabel(Intl.intl("Maximum Flow Rate: "));
			guiLabel _maxPressureDrop = new guiLabel(Intl.intl("Maximum Pressure: "));
			// The maximum flow field and the constant volume flow field use the same unit source,
			// so both show the same unit.
			d_maxFlowFld = ValueFields.udFld(UnitSystem.getSource(24));
			d_maxPressureFld = ValueFields.udFld(UnitSystem.getSource(7));
			
			LinkStatus.link(d_quadBtn, new Component[] {_maxFlowRate, d_maxFlowFld, _maxPressureDrop, d_maxPressureFld});
			
			// Constant flow rate model input fields
			guiLabel _airFlow = new guiLabel(Intl.intl("Volume Flow Rate: "));
			d_volFlowFld = ValueFields.udFld(UnitSystem.getSource(24));
			LinkStatus.link(d_flowBtn, new Component[] {_airFlow, d_volFlowFld});
			
			// Defined ramp model input fields.
			d_pressureFlowRamp = new VariantEditor(Intl.intl("Fan Curve"),
					Intl.intl("Pressure Drop"), HvacFan.PRESSUREFLOW_PROFILE, false);
			LinkStatus.link(d_rampBtn, new Component[] { 
					d_pressureFlowRamp.getLabel(), d_pressureFlowRamp.getCombo(), d_pressureFlowRamp.getEditor() });
			
			// A value for flow loss and the initial ramp up time.
			guiLabel _airLoss = new guiLabel(Intl.intl("Flow Loss: "));
			// Uses the same unit source as the filter's loss fields and the aircoil's efficiency
			// field.
			d_lossFld = ValueFields.udFld(UnitSystem.getSource(28));
			d_tauFan = new TimeFunctionEditor(Intl.intl("Initial Ramp up time"), 13);
						
			// The flow loss and the initial ramp-up time sit outside the three button-linked
			// groups because save writes them whatever model is chosen.
			_propsLayout.addRow(new Object[] { _airLoss, d_lossFld, 2 });
			_propsLayout.addFilledRow(_modelTS);
			_propsLayout.indent();
			_propsLayout.addRow(new Object[] { d_tauFan.getLabel(), d_tauFan.getCombo(), d_tauFan.getEditor() });
			
			_propsLayout.addRow(new Object[] { d_quadBtn, 3 });
			_propsLayout.addIdentRow(new Object[] { _maxFlowRate, d_maxFlowFld });
			_propsLayout.addIdentRow(new Object[] { _maxPressureDrop, d_maxPressureFld });
			
			_propsLayout.addRow(new Object[] { d_flowBtn, 3 });
			_propsLayout.addIdentRow(new Object[] { _airFlow, d_volFlowFld });
			
			_propsLayout.addRow(new Object[] { d_rampBtn, 3 });
			_propsLayout.addIdentRow(new Object[] { d_pressureFlowRamp.getLabel(), d_pressureFlowRamp.getEditor() });
			
			_mainLayout.finalizeRows();
			_propsLayout.finalizeRows();
		}

		@Override
		public void init(IHvacObject theDataObj) {
			// Loads the values of all three models. The selected button follows opt_fan_model,
			// compared by equals against the three HvacFan constants; a value that matches none
			// leaves the buttons unchanged.
			if (theDataObj != null) {
				d_idTF.setText(theDataObj.getName());
				d_fyi.setText(theDataObj.getDesc());
				
				d_tauFan.loadFunction(((HvacFan) theDataObj).getTauFunc());
				d_pressureFlowRamp.init(((HvacFan) theDataObj).getPressureFlow(),true);
				d_maxFlowFld.setValue((UnitDouble) theDataObj.getProp("MAX_FLOW"));
				d_maxPressureFld.setValue((UnitDouble) theDataObj.getProp("MAX_PRESSURE"));
				d_volFlowFld.setValue((UnitDouble) theDataObj.getProp("VOLUME_FLOW"));

				if (theDataObj.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_QUADRATIC)) {
					d_quadBtn.setSelected(true);
				} else if (theDataObj.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_PRESDROP)) {
					d_rampBtn.setSelected(true);
				} else if (theDataObj.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_VOLFLOW)) {
					d_flowBtn.setSelected(true);
				}
				
				// LOSS is stored as a list, and only its first element is shown. An empty list
				// leaves the loss field holding its earlier content, such as the previous fan's
				// loss.
				List<UnitDouble> thePressDrops = ((List<UnitDouble>) theDataObj.getProp("LOSS"));
				if (!thePressDrops.isEmpty()) {
					d_lossFld.setValue(thePressDrops.get(0));
				}
			}
		}
		
		/**
		 * Runs the base checks first, then checks the fan curve only when the defined ramp is
		 * chosen, so an incomplete curve does not block the other two models.
		 */
		@Override
		public boolean validateData(boolean theShowWarnings, boolean theThrowError) {

			if (!super.validateData(theShowWarnings, theThrowError)) {
				return false;
			}

			if (d_rampBtn.isSelected()) {
				if (!d_pressureFlowRamp.validateData(theShowWarnings, theThrowError)) {
					return false;
				}
			}
			
			return true;
		}
		
		/**
		 * Always writes the loss, the description and the ramp-up function, then the chosen
		 * model's fields. The three ifs are independent, but because the buttons share one group
		 * only one of them matches.
		 */
		@Override
		protected void save(final IHvacObject theFan, boolean thePreview) {
			HvacFan _fan = ((HvacFan) theFan);
			
			// Arrays.asList gives a fixed-size list of one element, the same shape that init reads
			// back with get(0).
			_fan.setProp("LOSS", Arrays.asList((UnitDouble) d_lossFld.getValue()));	
			_fan.setDesc(d_fyi.getText());
			_fan.setTauFunc(d_tauFan.saveFunction());
			
			if (d_quadBtn.isSelected()) {
				_fan.setProp("opt_fan_model", HvacFan.FAN_MODEL_QUADRATIC);
				_fan.setProp("MAX_FLOW", d_maxFlowFld.getValue());
				_fan.setProp("MAX_PRESSURE", d_maxPressureFld.getValue());
			}
			if (d_flowBtn.isSelected()) {
				_fan.setProp("opt_fan_model", HvacFan.FAN_MODEL_VOLFLOW);
				_fan.setProp("VOLUME_FLOW", d_volFlowFld.getValue());
			}
			if (d_rampBtn.isSelected()) {
				_fan.setProp("opt_fan_model", HvacFan.FAN_MODEL_PRESDROP);				
				_fan.setPressureFlow(d_pressureFlowRamp.getValue());
			}
		}
		
		/**
		 * Commit the editor changes.
		 */
		@Override
		public IHvacObject commit(final IHvacObject theDataObj) {
			// Unlike the aircoil and filter editors, this task goes to the task manager of the
			// fan's own domain, reached by casting getDomain to PyroMod.
			AOneTimeTask _task = new AOneTimeTask() {
				public void run() {
					save(theDataObj, false);
				}
			};
			
			((PyroMod) theDataObj.getDomain()).getTaskManager().exec(_task, Intl.intl("Edit HVAC Fan"));
			setModified(false);
			return theDataObj;
		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}
		
	}

	/**
	 * Filter sub-editor: a linear or custom pressure-loss model, plus a table of filtered species
	 * giving efficiency, initial loading and loading multiplier per row.
	 */
	private static class FilterEditor extends AHvacEditor {
		private final guiTextField d_idTF;
		private final guiTextField d_fyi;
		private final guiRadioButton d_lossRB;
		private final guiRadioButton d_rampRB;

		private final ValueField<UnitDouble> d_cleanLoss;
		private final ValueField<UnitDouble> d_loss;

		private guiTableEditor d_tableEditor;
		private guiTable d_table;

		private final VariantEditor d_ramp;

		/**
		 * Domain kept for species lookups. validateData and save resolve table names against its
		 * ExSpec list at the moment they run.
		 */
		private PyroMod d_domain;

		public FilterEditor(PyroMod theDomain, UnitSystem theUnitSystem) {
			String _sNames[];

			d_domain = theDomain;

			// Notebook holding the property pages.
			JTabbedPane _pages = new JTabbedPane();

			// Panel for properties list, both collapse and property list.,
			guiPanel _propPanel = new guiPanel();

			// Construct the layout.
			// Layout for properties.
			GridBagHelper _propsLayout = new GridBagHelper(_propPanel, true);

			_pages.addTab(Intl.intl("Properties"), _propPanel);

			// Top ID and Description fields.
			guiLabel _idL = new guiLabel(Intl.intl("Filter Id: "));
			guiLabel _fyiL = new guiLabel(Intl.intl("Description: "));
			d_idTF = new guiTextField();
			d_idTF.setEditable(false);
			d_fyi = new guiTextField();

			// Description
			d_fyi.setToolTipText(Intl.intl("FYI"));

			// Options for loss model
			d_lossRB = new guiRadioButton(Intl.intl("Linear"));
			d_rampRB = new guiRadioButton(Intl.intl("Custom"));

			new guiButtonGroup(new AbstractButton[] { d_lossRB, d_rampRB });

			// Panel for linear builtin Loss.
			guiPanel _lossPanel = new guiPanel();
			GridBagHelper _lossLayout = new GridBagHelper(_lossPanel,false);

			// Clean loss and loading loss fields.
			guiLabel _cleanLL = new guiLabel(Intl.intl("Clean Loss: "));
			guiLabel _loadingL = new guiLabel(Intl.intl("Loss: "));
					
			d_cleanLoss = ValueFields.udFld(UnitSystem.getSource(28));
			d_loss = ValueFields.udFld(UnitSystem.getSource(28));
			
			_sNames = new String[] { Intl.intl("Species"), Intl.intl("Efficiency"), Intl.intl("Initial Loading"), Intl.intl("Loading Multiplier")};			
			
			// Four fixed columns: the species name as a String, then three UnitDouble columns. The
			// column indexes used below and in init, validateData and save depend on this order.
			d_tableEditor = new guiTableEditor(guiTableUtil.fixedColumnTable(_sNames, new Class[] { String.class, UnitDouble.class,
					UnitDouble.class, UnitDouble.class}), 0);
			
			d_table = d_tableEditor.getTable();

			guiTable.UnitDoubleEditor _massEditor = new guiTable.UnitDoubleEditor(
					EltaBex.getApp().getUnitSystem().getMass());
			guiTable.UnitDoubleEditor _dimEditor = new guiTable.UnitDoubleEditor(
					EltaBex.getApp().getUnitSystem().getUnitlessUnit());

			
			// Efficiency and loading multiplier use the unitless editor and initial loading uses
			// the mass editor. Both come from the application's unit system, not from the
			// theUnitSystem argument.
			d_table.getColumnModel().getColumn(1).setCellEditor(_dimEditor);
			d_table.getColumnModel().getColumn(2).setCellEditor(_massEditor);
			d_table.getColumnModel().getColumn(3).setCellEditor(_dimEditor);
			
			d_table.setNullValuesAllowed(false);
			
			d_table.autoSizeColumns(120);
			
			// Add a special editor to the first column (species);
			TableColumn _specCol = d_table.getColumnModel().getColumn(0);
			guiComboBox _specList = new guiComboBox();
			// The species combo is filled once, from the ExSpec members present when this editor
			// is built. Species added later are missing from the combo, though validateData and
			// save look names up afresh.
			for (Iterator<ExSpec> _specI = theDomain.getExSpecList().getMembers(ExSpec.class).iterator(); _specI.hasNext();) {
				ExSpec _spec = _specI.next();
				_specList.addItem(_spec.getName());
			}
			_specCol.setCellEditor(new DefaultCellEditor(_specList));
			
			// Arrange the editor fields.
			_lossLayout.addIdentRow(new Object[] { _cleanLL, d_cleanLoss});
			_lossLayout.addIdentRow(new Object[] { _loadingL, d_loss});

			LinkStatus.link(d_lossRB, new Component[] { _lossPanel });

			// Panel for custom ramp loss.
			guiPanel _rampPanel = new guiPanel();
			GridBagHelper _rampLayout = new GridBagHelper(_rampPanel,false);
			
			// Setup the defined ramp loss.
			d_ramp = new VariantEditor(Intl.intl("Loss"), Intl.intl("Pressure Drop"),
					HvacFilter.FUNC_PROF, false);
			_rampLayout.addIdentRow(new Object[] {d_ramp.getLabel(), d_ramp.getEditor()});

			LinkStatus.link(d_rampRB,
					new Component[] { _rampPanel});

			// Make the flow loss panel layout.
			_propsLayout.addRow(new Object[] {
					Intl.intl("Flow Loss Model:"), 0 });
			// The indent nests the two model buttons and their panels under the "Flow Loss Model:"
			// heading until unindent below.
			_propsLayout.indent();

			// Add other panels and highlight selected.
			_propsLayout.addRow(new Object[] { d_lossRB });
			_propsLayout.addRow(new Object[] { _lossPanel, 0 });
			_propsLayout.addRow(new Object[] { d_rampRB });
			_propsLayout.addRow(new Object[] { _rampPanel, 0 });

			_propsLayout.unindent();

			// Panel for species list.
			_propsLayout.addRow(new Object[] { Intl.intl("Species Filtration:"), 0 });
			_propsLayout.addIdentRow(new Object[] { d_tableEditor, new double[] {1.0, 1.0}, new int[] {GridBagConstraints.NONE, GridBagConstraints.NONE}});
			
			_propsLayout.finalizeRows();

			GridBagHelper _mainLayout = new GridBagHelper(this, false);
			_mainLayout.addRow(new Object[] { _idL, d_idTF, 1.0, GridBagHelper.REMAINING});
			_mainLayout.addRow(new Object[] { _fyiL, d_fyi, 1.0, GridBagHelper.REMAINING});
			_mainLayout.addRow(new Object[] { _pages, new double[] { 1.0, 1.0 }, new int[] { GridBagConstraints.NONE, GridBagConstraints.NONE } });
					
			_mainLayout.finalizeRows();
		}

		@Override
		public void init(IHvacObject theDataObj) {
			if (theDataObj != null) {

				d_idTF.setText(theDataObj.getName());
				d_fyi.setText(theDataObj.getDesc());

				// The custom loss curve is loaded whatever model is active, so switching to Custom
				// shows the stored curve.
				d_ramp.init(((HvacFilter) theDataObj).getCustomLoss(), true);

				d_cleanLoss
						.setValue((UnitDouble) theDataObj.getProp("CLEAN_LOSS"));

				
				// LOSS is a list, and only its first element is shown. When the list is empty the
				// field is reset to a dimensionless zero, so a previous filter's value does not
				// linger.
				List<UnitDouble> _loss = ((List<UnitDouble>) theDataObj.getProp("LOSS"));
				
				// Ensure there is a loss on the list.
				if (!_loss.isEmpty()){
					d_loss.setValue(_loss.get(0));
				} else {
					d_loss.setValue(new UnitDouble(0.0, Unit.ONE));
				}

				// The four lists are read as parallel columns: row i takes element i of each list.
				// The efficiency, loading and multiplier lists therefore need at least as many
				// entries as SPEC_ID.
				List<ExSpec> _specIds = (List<ExSpec>) theDataObj.getProp("SPEC_ID");
				List<UnitDouble> _effs = (List<UnitDouble>) theDataObj.getProp("EFFICIENCY");
				List<UnitDouble> _loading = (List<UnitDouble>) theDataObj.getProp("LOADING");
				List<UnitDouble> _loadingMult = (List<UnitDouble>) theDataObj.getProp("LOADING_MULTIPLIER");
				
				
				int _numSpecs = _specIds.size();
				
				guiDefaultTableModel _model = (guiDefaultTableModel) d_table.getModel();

				// Setting the row count to the species count drops rows left over from a previous
				// filter. For example, two species give two rows, and row 1 is filled from index 1
				// of each list.
				_model.setNumRows(_numSpecs);

				if (!_specIds.isEmpty()) {
					for (int _i = 0; _i < _specIds.size(); _i++) {
						_model.setValueAt(_specIds.get(_i).getName(), _i, 0);
						_model.setValueAt(_effs.get(_i), _i, 1);
						_model.setValueAt(_loading.get(_i), _i, 2);
						_model.setValueAt(_loadingMult.get(_i), _i, 3);
						
					}
				}

				// As in the aircoil editor, a loss model not listed in the switch leaves the
				// buttons as they were.
				HvacFilter.LossModel _lossMode = ((HvacFilter.LossModel) theDataObj.getProp("opt_loss_ramp"));

				switch (_lossMode) {
				case LINEAR:
					d_lossRB.setSelected(true);
					break;
				case CUSTOM:
					d_rampRB.setSelected(true);
					break;
				default:
					break;
				}
			}
		}

		/**
		 * Reports the modified flag kept by guiPanel, unchanged.
		 */
		@Override
		public boolean isModified() {
			return super.isModified();
		}
		
		@Override
		public boolean validateData(boolean theShowWarning, boolean theThrowError) {
			// First check if all properties are valid.
			if (!super.validateData(theShowWarning, theThrowError)) {
				return false;
			}

			// The custom loss curve is checked only while Custom is selected, so a linear filter
			// is not blocked by an incomplete curve.
			if (d_rampRB.isSelected()) {
				if (!d_ramp.validateData(theShowWarning, theThrowError)) {
					return false;
				}
			}

			// Ensure that no unknown species are in the list.
			ExSpecList _exSpecs = d_domain.getExSpecList();
			
			// Each row that has a species is looked up by name. The first unknown name flags its
			// cell with the message and ends the check with false. Rows with an empty species cell
			// are skipped here and dropped in save.
			for (int _row = 0; _row < d_table.getRowCount(); ++_row){
				
				if (d_table.getValueAt(_row, 0) != null){
					String _s = (String) d_table.getValueAt(_row, 0).toString();
					
					if (_exSpecs.find(_s, ExSpec.class, true)==null){
						d_table.flagInvalidCell(_row, 0, theShowWarning, 
							theThrowError, String.format(Intl.intl("Unknown species: %s"), _s));
						return false;
					}												
				}
			}
			
			return true;
		}

		/**
		 * Rebuilds the four species lists from the table on every save, whatever the loss model,
		 * and replaces the stored lists as a whole.
		 */
		@Override
		protected void save(final IHvacObject theDataObj, boolean thePreview) {

			theDataObj.setDesc(d_fyi.getText());

			ExSpecList _exSpecs = d_domain.getExSpecList();

			List<ExSpec> _specIds = new ArrayList<ExSpec>();
			List<UnitDouble> _effs = new ArrayList<UnitDouble>();
			List<UnitDouble> _loading = new ArrayList<UnitDouble>();
			List<UnitDouble> _loadingMult = new ArrayList<UnitDouble>();

			// Build the four lists.
			for (int _row = 0; _row < d_table.getRowCount(); ++_row){

				// A row with no species, or with a name not found, is dropped together with its
				// other three cells, which keeps the four lists the same length. For example, rows
				// (A, empty, B) save two entries. The cells of kept rows are cast straight to
				// UnitDouble.
				if (d_table.getValueAt(_row, 0) != null){
					String _s = (String) d_table.getValueAt(_row, 0).toString();
				
					ExSpec _spec = (ExSpec)_exSpecs.find(_s, ExSpec.class, true);
					if (_spec != null){					
						_specIds.add(_spec);
						_effs.add((UnitDouble) d_table.getValueAt(_row, 1));
						_loading.add((UnitDouble) d_table.getValueAt(_row, 2));
						_loadingMult.add((UnitDouble) d_table.getValueAt(_row, 3));
					}				
				}
			}

			// Save to object.
			theDataObj.setProp("SPEC_ID", _specIds);
			theDataObj.setProp("EFFICIENCY", _effs);
			theDataObj.setProp("LOADING", _loading);
			theDataObj.setProp("LOADING_MULTIPLIER", _loadingMult);

			// Only the chosen model's fields are written. LOSS is saved as a one-element list to
			// match how init reads it.
			if (d_lossRB.isSelected()) {
				theDataObj.setProp("opt_loss_ramp", HvacFilter.LossModel.LINEAR);
				theDataObj.setProp("LOSS", Arrays.asList((UnitDouble) d_loss.getValue()));
				theDataObj.setProp("CLEAN_LOSS", (UnitDouble) d_cleanLoss.getValue());
			}

			if (d_rampRB.isSelected()) {
				theDataObj.setProp("opt_loss_ramp", HvacFilter.LossModel.CUSTOM);
				((HvacFilter) theDataObj).setCustomLoss(d_ramp.getValue());
			}
		}

		/**
		 * Commit the editor changes.
		 */
		@Override
		public IHvacObject commit(final IHvacObject theDataObj) {
			// Runs save through the application mediator's task manager, like the aircoil editor,
			// and clears the modified flag once exec has returned.
			AOneTimeTask _task = new AOneTimeTask() {
				public void run() {
					save(theDataObj, false);
				}
			};
			EltaBex.getApp().getMediator().getTaskManager().exec(_task, Intl.intl("Edit HVAC Filter"));
			setModified(false);
			return theDataObj;
		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}

	}
}
