/*
 * Edits heat detectors, whose only type-specific setting is the heat link model picked from the
 * model's list of heat link models. The nested data panel holds the link combo and an Edit button
 * that opens the heat-link-model editor. The outer editor copies the selected model into and out
 * of a detector. Devices are placed with a free-point geometry editor.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.HeatLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

/**
 * @see eltabex.domain.devices.detectors.HeatDetector
 */
public class HeatDetectorEditor extends ADevcEditor<HeatDetector> {
  
  private final HeatDetectorDataPanel d_dataPanel;
  
  public HeatDetectorEditor(PyroMod mod) {
    d_dataPanel = new HeatDetectorDataPanel(mod);
  }
  
  @Override
  public String getDesc() {
    return Intl.intl("Heat Detector");
  }
  
  @Override
  public String getDefName() {
    return Intl.intl("HD");
  }
  
  @Override
  public void load(HeatDetector det) {
    // Only the heat link model is copied; name and geometry are handled by DevicePnl.
    d_dataPanel.setHeatLinkModel(det.getModel());
  }
  
  @Override
  public HeatDetector create() {
    // The new detector uses the currently selected link, which may be null if nothing is selected,
    // and a new FreePointLoc.
    return new HeatDetector("", d_dataPanel.getHeatLinkModel(), new FreePointLoc());
  }
  
  @Override
  public void save(HeatDetector det) {
    det.setModel(d_dataPanel.getHeatLinkModel());
  }
  
  @Override
  public IGeomEditor<? extends IGeom> createGeomEditor() {
    return new FreePointGeomEditor();
  }
  
  @Override
  public guiPanel getDataPanel() {
    return d_dataPanel;
  }
  
  @Override
  public boolean validateData(Component parent, HeatDetector dev, boolean show, boolean focus) {
    // Device-level checks are not needed here, since the data panel's own validateData rejects a
    // missing link.
    return true;
  }
  
  //*****************************************************************************************************
  // Data Panel
  //*****************************************************************************************************
  
  public static class HeatDetectorDataPanel extends guiPanel {
    
    private final guiComboBox<HeatLinkModel> d_linkCombo;
    
    public HeatDetectorDataPanel(PyroMod mod) {
      setLayout(new GridBagLayout());
      
      // The combo is filled from the model's heat link models.
      d_linkCombo = new HeatLinkModelComboBox(mod.getHeatLinkModels());
      d_linkCombo.setMinimumSize(d_linkCombo.getPreferredSize());
      
      final JButton editBtn = new JButton(Intl.intl("Edit") + "...");
      editBtn.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Opens the heat-link-model editor with the current selection, which may remove or
          // change entries in the combo's list.
          Actions.editHeatLinkModels((HeatLinkModel) d_linkCombo.getSelectedItem());
          // In case someone deleted everything
          if (d_linkCombo.getSelectedItem() == null && d_linkCombo.getItemCount() > 0) d_linkCombo.setSelectedIndex(0);
        }
      });
      
      final GridBagHelper gb = new GridBagHelper(this);
      // The combo and the Edit button share one row.
      gb.addRow(Intl.intl("Link:"), d_linkCombo, editBtn, 0);
      gb.finalizeRows();
    }
    
    public HeatLinkModel getHeatLinkModel() {
      return (HeatLinkModel) d_linkCombo.getSelectedItem();
    }
    
    public void setHeatLinkModel(HeatLinkModel hlm) {
      d_linkCombo.setSelectedItem(hlm);
    }
    
    @Override
    public boolean validateData(boolean show, boolean focus) {
      // Base panel checks run first, and a failure there returns before the link check.
      if (!super.validateData(show, focus)) return false;
      
      // A detector needs a link. show displays a message and focus moves the cursor to the combo,
      // and each flag works on its own.
      if (d_linkCombo.getSelectedItem() == null) {
        if (show) guiDialog.showInvalidEntryMessage(this, Intl.intl("Please choose a link."));
        if (focus) d_linkCombo.requestFocus();
        return false;
      }
      
      return true;
    }
  }
  
}
