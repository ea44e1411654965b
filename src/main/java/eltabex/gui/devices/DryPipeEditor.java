/*
 * Edits one value of a dry-pipe sprinkler device: its depressurize delay, held in seconds. The
 * constructor seeds the field from a newly built default DryPipe. load and save copy the delay
 * between the device and the field. The editor supplies no geometry editor and no extra
 * validation.
 */
package eltabex.gui.devices;

import java.awt.Component;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/**
 * @see eltabex.domain.devices.sprayers.DryPipe
 */
public class DryPipeEditor extends ADevcEditor<DryPipe> {
  
  /**
   * The range rule is DoubleVR.above(0, false), the base unit is SI.SECOND, and display units come
   * from unit-system source 2.
   */
  private final ValueField<UnitDouble> d_delayFld = ValueFields.udFld(DoubleVR.above(0, false), SI.SECOND, UnitSystem.getSource(2));
  
  public DryPipeEditor() {
    // The field starts with whatever delay a default-constructed DryPipe holds, so new devices
    // show that default.
    DryPipe def = new DryPipe("");
    
    d_delayFld.setValue(def.getDelay());
  }
  
  @Override
  public String getDesc() {
    return Intl.intl("Dry Pipe");
  }
  
  @Override
  public String getDefName() {
    return Intl.intl("DRYPIPE");
  }
  
  @Override
  public boolean getCustomEnabled() {
    return false;
  }
  
  @Override
  public boolean getPreviewEnabled() {
    return false;
  }
  
  @Override
  public DryPipe create() {
    return new DryPipe("");
  }
  
  @Override
  public void load(DryPipe pipe) {
    d_delayFld.setValue(pipe.getDelay());
  }
  
  @Override
  public void save(DryPipe pipe) {
    pipe.setDelay(d_delayFld.getValue());
  }
  
  @Override
  public IGeomEditor<? extends IGeom> createGeomEditor() {
    // Returning null means a DevicePnl built with OPT_GEOM still gets no geometry section, so
    // geometry load, save and validation are all skipped.
    return null;
  }
  
  @Override
  public guiPanel getDataPanel() {
    // Each call builds a new panel around the same shared delay field.
    final guiPanel pnl = new guiPanel();
    
    final GridBagHelper gb = new GridBagHelper(pnl);
    gb.addRow(Intl.intl("Depressurize delay:"), d_delayFld, 0);
    
    gb.finalizeRows();
    
    return pnl;
  }
  
  @Override
  public boolean validateData(Component parent, DryPipe pipe, boolean show, boolean focus) {
    // No device-level checks are made here; any range checking is left to the delay field's own
    // rule.
    return true;
  }
}
