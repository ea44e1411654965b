/*
 * Supplies a minimal editor for one model-object type in ModelObjectDialog: it reports the title
 * and class it was built with, and asks the dialog to add its control-input and color rows when
 * the matching flags are set. Beyond that it does nothing: load and save are empty, validation
 * always passes and no extra tabs are offered.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.signals.ISignalSink;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Pair;

public class DefModelObjEditor<T extends IModelObj>
implements ModelObjectDialog.IEditor<T> {

  /**
   * Shorthand that turns on both the color row and the control-input row.
   */
  public DefModelObjEditor(Class<T> clazz, String title) { this(clazz, title, true, true); }
  public DefModelObjEditor(Class<T> clazz, String title, boolean addColor, boolean addControlInput) {
    this.d_clazz = clazz;
    this.d_title = title;
    this.d_color = addColor;
    this.d_control = addControlInput;
  }

  @Override public String getDialogTitle() { return this.d_title; }
  @Override public Class<T> getType() { return this.d_clazz; }

  /**
   * FDSObject instances answer for themselves; any other object counts as controllable only when
   * it is also an ISignalSink.
   */
  @Override public boolean isControllable(T obj) {
    return obj instanceof FDSObject ?
      ((FDSObject) obj).isControllable() :
      (obj instanceof ISignalSink);
  }
  @Override public void load(PyroMod mod, Collection<? extends T> containers) {}
  @Override public void save(PyroMod mod, Collection<? extends T> containers) {}
  @Override public boolean validateData(Component parent, boolean modifying, boolean creating) { return true; }

  @Override public void add(ModelObjectDialog dlg, GridBagHelper gbh) {
    if (this.d_control) { dlg.addControlInput(gbh); }
    // When both flags are set, the control-input row is added before the color row.
    if (this.d_color)   { dlg.addColor(gbh); }
  }

  @Override @SuppressWarnings("unchecked")
  public List<Pair<String, guiPanel>> getExtraTabs() { return Collections.EMPTY_LIST; }

  private final Class<T> d_clazz;
  private final String d_title;
  private final boolean d_color, d_control;
}
