/*
 * Builds a Swing form for one device type, stacking optional name, control-input, alarm, trip-flag
 * and geometry sections around the type-specific data panel supplied by an IDevcEditor. Which
 * sections exist is fixed in the constructor: name and geometry come from the option bits, while
 * alarm, trip-flag and control-input sections appear only when the device class implements
 * IMeasurer, IDetector or ISignalSink. load copies a device into every section, and save writes
 * them back into a given or newly created device. validateData checks the sections in a set order
 * and stops at the first failure.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JSeparator;

import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.IDetector;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.gui.IGridBagAdder;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.geom.IGeomEditor;
import eltabex.gui.guiListBuilder;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiPanel;

/**
 * <p>Has all the boilerplate stuff to display a {@link eltabex.domain.devices.IDevice}. Works hand in hand
 * with an {@link eltabex.gui.devices.IDevcEditor}, which paints all the specific details. This panel also
 * manages the name text field, {@link eltabex.gui.geom.IGeomEditor}, and control events, while the
 * {@link eltabex.gui.devices.IDevcEditor} provides panels to handle custom-specific fields.</p>
 */
@SuppressWarnings("serial")
public class DevicePnl<T extends IDevice> extends guiPanel {
  
  /**
   * Option bits that can be OR-ed into the constructor's options; OPT_ALL (0x3) turns on both the
   * name and geometry sections.
   */
  public static final int OPT_NAME = 0x1;
  public static final int OPT_GEOM = 0x2;
  
  public static final int OPT_ALL = OPT_NAME | OPT_GEOM;
  
  private final PyroMod                                    d_pyMod;
  
  private final Class<T>                                   d_type;
  private final IDevcEditor<T>                             d_editor;
  
  // Meta-panels
  private final NamePnl                                    d_namePnl;
  private final IGeomEditor<? extends IGeom>               d_geomEditor;
  private final AlarmInfoPanel                             d_alarmPanel;
  private final TripFlagsPanel                             d_tripFlagsPanel;
  private final ControlSelPnl                              d_eventPanel;
  
  private T                                                d_loadedObj;
  /**
   * Holds only layout entries that are both IGridBagAdder and Validateable; validateData walks
   * this list in layout order.
   */
  private List<Validateable>                               d_toValidate   = new ArrayList<Validateable>();
  
  public DevicePnl(PyroMod mod, Class<T> type, IDevcEditor<T> editor, int options) {
    d_pyMod = mod;
    
    d_editor = editor;
    d_type = type;
    
    // A section left null here is skipped by load, save and validateData. An editor whose
    // createGeomEditor returns null gets no geometry section even when OPT_GEOM is set.
    d_geomEditor = test(options, OPT_GEOM) ? d_editor.createGeomEditor() : null;
    d_namePnl = test(options, OPT_NAME) ? new NamePnl(mod, d_editor.getDefName()) : null;
    // Each type test is on the class, so later casts in load and save only run when the loaded
    // object is of a matching type.
    d_alarmPanel = IMeasurer.class.isAssignableFrom(type) ? d_editor.createAlarmPanel() : null;
    d_tripFlagsPanel = IDetector.class.isAssignableFrom(type) ? d_editor.createTripPanel() : null;
    // The control-input panel is handed the name panel, which may be null when OPT_NAME is not
    // set.
    d_eventPanel = ISignalSink.class.isAssignableFrom(type) ? d_editor.createCtrlInputPanel(mod, d_namePnl) : null;
    
    guiListBuilder<Object> list = new guiListBuilder<Object>();
    list.add(d_namePnl);
    list.add(d_eventPanel);
    list.add(d_editor.getDataPanel());
    list.addSeparator();
    list.add(d_alarmPanel);
    list.addSeparator();
    list.add(d_tripFlagsPanel);
    list.addSeparator();
    list.add(d_geomEditor);
    
    GridBagHelper gb = new GridBagHelper(this);
    // Entries that are null in the finalized list are drawn as JSeparator rows. Self-adding
    // IGridBagAdder entries take priority over plain Component rows.
    for (Object o : list.finalizeList()) {
      if (o instanceof IGridBagAdder) {
        ((IGridBagAdder) o).add(gb);
        if (o instanceof Validateable) d_toValidate.add((Validateable) o);
      } else if (o instanceof Component) {
        gb.addFilledRow((Component) o);
      } else if (o == null) {
        gb.addFilledRow(new JSeparator());
      }
    }
    gb.finalizeRows();
    
    // Only the width is pinned, to 400, when the control-input section is present; a height of 0
    // leaves vertical sizing unconstrained.
    if (d_eventPanel != null) this.setMinimumSize(new Dimension(400, 0));
  }
  
  public IDevcEditor<T> getDevcEditor() {
    return d_editor;
  }
  
  public Class<T> getDevcType() {
    return d_type;
  }
  
  /**
   * True only when every bit of value is set. For example, options 0x3 & OPT_GEOM 0x2 gives 0x2,
   * so true; options 0x1 & 0x2 gives 0, so false.
   */
  private static final boolean test(int bitmask, int value) {
    return (bitmask & value) == value;
  }
  
  /**
   * obj must not be null, because the editor and every present section read from it. It is kept
   * for later geometry validation.
   */
  public void load(T obj) {
    d_loadedObj = obj;
    
    if (d_namePnl != null) d_namePnl.load(obj.getName());
    d_editor.load(obj);
    if (d_eventPanel != null) {
      // The name source is set before the pin is loaded, so the control-input panel sees the
      // current name field.
      if (d_namePnl != null) d_eventPanel.setNameSrc(d_namePnl.getNameField(), Arrays.asList(obj));
      d_eventPanel.load(Arrays.asList((OneLogicInPin) ((ISignalSink) obj).getInputPin()));
    }
    if (d_alarmPanel != null) {
      final IMeasurer msr = (IMeasurer) obj;
      // Only the first measurement is shown, so measurers with more than one measurement are
      // outside this panel's scope.
      assert msr.getNumMeasurements() == 1;
      d_alarmPanel.load(msr.getQuantity(0), msr.getMsrInfo(0).getAlarmInfo());
    }
    if (d_tripFlagsPanel != null) {
      final IDetector det = (IDetector) obj;
      d_tripFlagsPanel.load(det.getTripFlags());
    }
    if (d_geomEditor != null) d_geomEditor.load(Arrays.asList(obj));
  }
  
  /**
   * With a null argument the editor makes a fresh device, so the same method serves both create
   * and edit. Name and editor fields are written before the section-specific fields.
   */
  public T save(T obj) {
    if (obj == null) obj = d_editor.create();
    if (d_namePnl != null) obj.setName(d_namePnl.save());
    d_editor.save(obj);
    
    if (d_eventPanel != null) {
      d_eventPanel.save(Arrays.asList((OneLogicInPin) ((ISignalSink) obj).getInputPin()));
      // The change event fires after the input pin has been updated.
      obj.changedEvt();
    }
    
    if (d_alarmPanel != null) {
      final IMeasurer msr = (IMeasurer) obj;
      assert msr.getNumMeasurements() == 1;
      msr.getMsrInfo(0).setAlarmInfo(d_alarmPanel.save());
    }
    if (d_tripFlagsPanel != null) {
      final IDetector det = (IDetector) obj;
      det.setTripFlags(d_tripFlagsPanel.save());
    }
    if (d_geomEditor != null) {
      d_geomEditor.save(Arrays.asList(obj));
      // The geometry written by the editor is replaced with the result of bakeIfRecommended.
      obj.setGeom(obj.getGeom().bakeIfRecommended());
    }
    
    return obj;
  }
  
  //*****************************************************************************************************
  // Validateable
  //*****************************************************************************************************
  
  @Override
  public boolean validateData(boolean show, boolean focus) {
    if (!super.validateData(show, focus)) return false;
    for (Validateable it : d_toValidate)
      if (!it.validateData(show, focus)) return false;
    // d_loadedObj is null when nothing has been loaded, and it is passed to the editor as it
    // stands.
    if (!d_editor.validateData(this, d_loadedObj, show, focus)) return false;
    // Geometry checks need a loaded device, so they are skipped while no device has been loaded.
    if (d_geomEditor != null && d_loadedObj != null)
      if (!d_geomEditor.validateData(Arrays.asList(d_loadedObj), show, focus)) return false;
    return true;
  }
}
