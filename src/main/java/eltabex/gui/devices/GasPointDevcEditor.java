/*
 * Edits gas-phase point measurers. A quantity combo box decides which concrete class the editor
 * creates: Thermocouple when THERMOCOUPLE is chosen, otherwise a plain GasPointMeasurer for the
 * chosen quantity. A nested data panel owns the combo and a thermocouple property section, which
 * is shown only for the thermocouple quantity. The outer editor hands load, save and create to
 * that panel, and reads its combo to build the alarm panel, the custom FDS types and the
 * validation input. Optional fixed quantities and an EDIT mode limit what the combo may select.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Sets;

/**
 * @see eltabex.domain.devices.measurers.GasPointMeasurer
 */
public class GasPointDevcEditor extends ADevcEditor<GasPointMeasurer> {
  
  private final String                 d_desc;
  private final String                 d_defName;
  /**
   * When set, this quantity is preselected in the combo and forced onto the alarm panel.
   */
  private final IQuantity              d_fixedMsr;               // Only desired if special input required
  private final GasPointDeviceDataPanel d_dataPanel;
  
  public GasPointDevcEditor(PyroMod mod, Mode mode) {
    // Uses no fixed quantity, so any quantity the combo offers may be chosen.
    this(mod, Intl.intl("Gas-phase Device"), Intl.intl("GAS"), null, mode);
  }
  
  public GasPointDevcEditor(PyroMod mod, String desc, String defName, IQuantity fixedMeas, Mode mode) {
    d_desc = desc;
    d_defName = defName;
    
    d_dataPanel = new GasPointDeviceDataPanel(mod, fixedMeas, mode);
    
    d_fixedMsr = fixedMeas;
  }
  
  @Override
  public String getDefName() {
    return d_defName;
  }
  
  @Override
  public String getDesc() {
    return d_desc;
  }
  
  @Override
  public Collection<String> getCustomTypes() {
    // The types come from the quantity selected at call time, so they follow the combo box.
    final Set<String> s = new HashSet<String>();
    final IQuantity meas = (IQuantity) d_dataPanel.d_measCombo.getSelectedItem();
    GasPointMeasurer.getCustomFDSTypes(meas, s);
    return s;
  }
  
  @Override
  public Set<String> getFDSPreviewTypes() {
    // Builds a new HashSet of two entries on each call.
    return Sets.fromArrayHS("PROP", "DEVC");
  }
  
  @Override
  public AlarmInfoPanel createAlarmPanel() {
    final AlarmInfoPanel a = new AlarmInfoPanel((IQuantity) d_dataPanel.d_measCombo.getSelectedItem());
    // Only SELECTED events update the panel, so the DESELECTED event a combo change also fires is
    // ignored. The alarm panel therefore tracks the quantity the user currently has chosen.
    d_dataPanel.d_measCombo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          a.setCurrentMsr((IQuantity) d_dataPanel.d_measCombo.getSelectedItem());
        }
      }
    });
    // A fixed quantity overrides whatever the combo held when the panel was made.
    if (d_fixedMsr != null) {
      a.setCurrentMsr(d_fixedMsr);
    }
    return a;
  }
  
  @Override
  public IGeomEditor<? extends IGeom> createGeomEditor() {
    return new FreePointGeomEditor();
  }
  
  @Override
  public void load(GasPointMeasurer device) {
    d_dataPanel.load(device);
  }
  
  @Override
  public GasPointMeasurer create() {
    // The new device gets an empty name; DevicePnl sets the name afterwards when it has a name
    // section.
    return d_dataPanel.create("");
  }
  
  @Override
  public void save(GasPointMeasurer obj) {
    d_dataPanel.save(obj);
  }
  
  @Override
  public boolean validateData(Component parent, GasPointMeasurer obj, boolean show, boolean focus) {
    // Validation uses the quantity now in the combo, not the one stored on obj.
    return MsrDeviceEditorUtil.validateData(parent, obj, (IQuantity) d_dataPanel.d_measCombo.getSelectedItem(), show, focus);
  }
  
  @Override
  public guiPanel getDataPanel() {
    return d_dataPanel;
  }
  
  public static class GasPointDeviceDataPanel extends guiPanel {
    
    private final Mode                                  d_mode;
    private final DeviceManager                         d_mgr;
    private final QuantityComboBox                      d_measCombo;
    private final ThermocoupleProps                     d_thermocouplePanel;
    
    public GasPointDeviceDataPanel(PyroMod mod, final IQuantity fixedMeas, Mode mode) {
      d_mgr = mod.getDevices();
      d_mode = mode;
      
      setLayout(new GridBagLayout());
      
      d_measCombo = new QuantityComboBox(GasPointMeasurer.getOutputType(), GasPointMeasurer.getQuantityType());
      d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());
      
      d_thermocouplePanel = new ThermocoupleProps();
      
      // Any item event, selected or deselected, resyncs the thermocouple section's visibility.
      d_measCombo.addItemListener(new ItemListener() {
        
        @Override
        public void itemStateChanged(ItemEvent e) {
          updateCardSelect();
        }
      });
      if (fixedMeas != null) {
        d_measCombo.setSelectedItem(fixedMeas);
      }
      // In EDIT mode the quantity starts locked. load may unlock it for non-thermocouple devices.
      if (mode == Mode.EDIT) d_measCombo.setEnabled(false);
      
      final GridBagHelper gb = new GridBagHelper(this);
      gb.addRow(Intl.intl("Quantity:"), d_measCombo, 0);
      gb.addRow(d_thermocouplePanel, 0, 1.0);
      gb.finalizeRows();
      
      // Called once here so the initial visibility matches the initial selection, even if no item
      // event fired.
      updateCardSelect();
    }
    
    private void updateCardSelect() {
      // The selected item is assumed non-null. The panel is repacked so the layout adapts when the
      // section appears or disappears.
      d_thermocouplePanel.setVisible(((IQuantity) d_measCombo.getSelectedItem()).get().equals(Quantity.THERMOCOUPLE));
      
      PyroGuiUtil.pack(this);
    }
    
    public void load(GasPointMeasurer device) {
      d_measCombo.setSelectedItem(device.getQuantity());
      // A thermocouple cannot change quantity, since switching would need a different class, so in
      // EDIT mode the combo stays locked.
      if (device instanceof Thermocouple) {
        final Thermocouple tc = (Thermocouple) device;
        d_thermocouplePanel.load(tc);
        if (d_mode == Mode.EDIT) d_measCombo.setEnabled(false);
      } else {
        
        if (d_mode == Mode.EDIT) {
          // For other devices in EDIT mode, THERMOCOUPLE is removed from the choices by AND-ing a
          // reject filter with the current filter. The user can then change to another quantity
          // but not turn the device into a thermocouple.
          final Predicate<Quantity> filterOut = Filters.reject(Quantity.THERMOCOUPLE).and(d_measCombo.getFilter());
          d_measCombo.setFilter(filterOut);
          
        }
        d_measCombo.setEnabled(true);
      }
    }
    
    public GasPointMeasurer create(String name) {
      final GasPointMeasurer device;
      // The class is chosen from the selected quantity; each new device gets a new FreePointLoc.
      if (((IQuantity) d_measCombo.getSelectedItem()).get().equals(Quantity.THERMOCOUPLE)) {
        device = new Thermocouple(name, new FreePointLoc());
      } else {
        device = new GasPointMeasurer(name, (IQuantity) d_measCombo.getSelectedItem(), new FreePointLoc());
      }
      return device;
    }
    
    public void save(GasPointMeasurer obj) {
      
      
      // Only the thermocouple bead properties are saved for Thermocouple, because its quantity is
      // fixed. Other devices take the selected quantity.
      if (obj instanceof Thermocouple) {
        assert ((IQuantity) d_measCombo.getSelectedItem()).get().equals(Quantity.THERMOCOUPLE);
        final Thermocouple tc = (Thermocouple) obj;
        d_thermocouplePanel.save(tc);
      } else {
        final IQuantity msr = (IQuantity) d_measCombo.getSelectedItem();
        // The unit is looked up from the application's unit system by the quantity's unit type.
        obj.setQuantity(msr, EltaBex.getApp().getUnitSystem().getUnit(msr.get().unitType));
      }
    }
  }
  
  private static class ThermocoupleProps extends guiPanel {
    
    /**
     * Unit-system sources 9, 4 and 11 set the display units of the dimensioned fields. Emissivity
     * is a plain Double with no unit.
     */
    private ValueField<UnitDouble> d_beadDiam      = ValueFields.udFld(UnitSystem.getSource(9));
    private ValueField<Double>   d_emissivity     = ValueFields.doubleFld();
    private ValueField<UnitDouble> d_beadDensity   = ValueFields.udFld(UnitSystem.getSource(4));
    private ValueField<UnitDouble> d_beadSpecHeat = ValueFields.udFld(UnitSystem.getSource(11));
    
    public ThermocoupleProps() {
      final GridBagHelper gb = new GridBagHelper(this);
      gb.addRow(Intl.intl("Bead Diameter") + ":", d_beadDiam);
      gb.addRow(Intl.intl("Emissivity") + ":", d_emissivity);
      gb.addRow(Intl.intl("Bead Density:"), d_beadDensity);
      gb.addRow(Intl.intl("Bead Specific Heat:"), d_beadSpecHeat);
      gb.finalizeRows();
      
      // Loads a Thermocouple built with a null location so the fields start at its default values.
      load(new Thermocouple("", null));
    }
    
    public void load(Thermocouple obj) {
      d_beadDiam.setValue(obj.getBeadDiameter());
      d_emissivity.setValue(obj.getEmissivity());
      d_beadDensity.setValue(obj.getBeadDensity());
      d_beadSpecHeat.setValue(obj.getBeadSpecHeat());
    }
    
    public void save(Thermocouple obj) {
      obj.setBeadDiameter(d_beadDiam.getValue());
      obj.setEmissivity(d_emissivity.getValue());
      obj.setBeadDensity(d_beadDensity.getValue());
      obj.setBeadSpecHeat(d_beadSpecHeat.getValue());
    }
  }
  
}
