package eltabex.gui.boundcond;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.TimeFunctionEditor;
import eltabex.unitsystem.UnitSystem;
import thunderheadeng.gui.ComponentGroup;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/** A compound editor for editing surface boundary conditions.
  */
public class SurfacePanel extends guiPanel implements IEditor<Surface> {
  private final guiComboBox<String> d_profileListBox;
  private final SpecInjPanel d_specInjPanel;

  public static final String GENERAL = Intl.intl("General Surface");
  public static final String SUPPLY = Intl.intl("Supply");
  public static final String EXHAUST = Intl.intl("Exhaust");

  // Panel configs
  private interface IAirflowConfig extends IPanelConfig<AirFlowPanel> {
    /** @return true if the rate types should allow the TotalMassFlux option */
    boolean supportTotalMassFlux();
  }


  private class AirFlowPanel extends guiPanel {

    private guiRadioButton d_velRB;
    private guiRadioButton d_volumeFluxRB;
    private guiRadioButton d_massFluxTotalRB;
    private guiRadioButton d_exSpecMassFluxRB;

    private final ValueField<UnitDouble> d_vel;
    private final ValueField<UnitDouble> d_volumeFlux;
    private final ValueField<UnitDouble> d_massFluxTotal;
    private final ValueField<UnitDouble> d_velT;
    private final ValueField<UnitDouble> d_velBT;
    private final ValueField<UnitDouble> d_atmProfOrig;

    private guiDoubleField d_atmProfExp;

    private guiComboBox d_windCombo;
    private final ComponentGroup d_windGroup;

    private final TimeFunctionEditor d_RampTimeEditor;

    @SuppressWarnings("unused")
    private IAirflowConfig d_typeConfig;

    public AirFlowPanel() {
      setLayout(new GridBagLayout());

      d_velRB = new guiRadioButton(Intl.intl("Specify Velocity") + ":");
      d_vel = ValueFields.udFld(UnitSystem.getSource(8));

      d_volumeFluxRB =
          new guiRadioButton(Intl.intl("Specify Volume Flow") + ":");
      d_volumeFlux = ValueFields.udFld(UnitSystem.getSource(24));

      d_massFluxTotalRB =
          new guiRadioButton(Intl.intl("Specify Total Mass Flux") + ":");
      d_massFluxTotal=ValueFields.udFld(UnitSystem.getSource(44));
      d_massFluxTotal.setPreferredSize(new Dimension(150, 20));

      d_exSpecMassFluxRB =
          new guiRadioButton(Intl.intl("Specify Mass Flux of Individual Species"));

      d_velT  = ValueFields.udFld(UnitSystem.getSource(8));
      d_velBT = ValueFields.udFld(UnitSystem.getSource(8));
      // Six columns keep the two tangential fields narrow enough to sit side by side.
      setColumns(6, d_velT, d_velBT);

      d_RampTimeEditor = newTimeFuncEditor();

      guiLabel pAtmExpL = new guiLabel(Intl.intl("Atmospheric Profile Exponent") + ":");
      // 0.3 is only the initial display value; loadData overwrites it with the AtmosphericProf
      // default.
      d_atmProfExp = new guiDoubleField(0.3);
      guiLabel pAtmOrigL = new guiLabel(Intl.intl("Atmospheric Profile Origin") + ":");
      d_atmProfOrig = ValueFields.udFld(UnitSystem.getSource(0));

      d_windGroup = new ComponentGroup();
      d_windGroup.add(pAtmExpL);
      d_windGroup.add(d_atmProfExp);
      d_windGroup.add(pAtmOrigL);
      d_windGroup.add(d_atmProfOrig);
      d_windGroup.setVisible(false);

      guiLabel l = new guiLabel(Intl.intl("Wind Profile") + ":");
      final String topHatName = Intl.intl("Top Hat (Default)");
      final String parabolicName = Intl.intl("Parabolic");
      final String atmosphericName = Intl.intl("Atmospheric");
      final String[] profileNames = { topHatName, parabolicName, atmosphericName };
      d_windCombo = new guiComboBox(profileNames);
      // Only the atmospheric profile has extra settings, so the exponent and origin group is shown
      // just for that name. The listener also fires on deselection, but a deselected atmospheric
      // item then sets the group to visible; the correct state returns with the following
      // selection event.
      d_windCombo.addItemListener(new ItemListener() {
          public void itemStateChanged(ItemEvent e) {
            Object o = e.getItem();
            String s = o.toString();
            boolean visible = false;

            if (atmosphericName.equals(s)) {
              visible = true;
            }

            d_windGroup.setVisible(visible);
          }
      });

      // Rows are laid out top to bottom by incrementing y after the last component of each row.
      int y = 0;

      // row 1
      GridBagUtil.add(this,
                      new TitleSeparator(Intl.intl("Normal Flow Rate")),
                      0, y++, 10, 1,
                      12, 12, 6, 0, GridBagConstraints.HORIZONTAL,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 2
      GridBagUtil.add(this, d_velRB, 0, y, 2, 1,
                      0, 30, 6, 12, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, d_vel, 2, y++, 2, 1,
                      0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 3
      GridBagUtil.add(this, d_volumeFluxRB, 0, y, 2, 1,
                      0, 30, 6, 12, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, d_volumeFlux, 2, y++, 2, 1,
                      0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 4
      GridBagUtil.add(this, d_massFluxTotalRB, 0, y, 2, 1,
                      0, 30, 6, 12, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, d_massFluxTotal, 2, y++, 2, 1,
                      0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 5
      GridBagUtil.add(this, d_exSpecMassFluxRB, 0, y++, 10, 1,
                      0, 30, 6, 12, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 6
      guiPanel pTangent = new guiPanel(new GridBagLayout());
      GridBagUtil.add(pTangent, d_velT, 0, 0, 1, 1,
                      0, 0, 0, 12,
                      GridBagConstraints.HORIZONTAL,
                      1.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(pTangent, d_velBT, 1, 0, 1, 1,
                      0, 0, 0, 0,
                      GridBagConstraints.HORIZONTAL,
                      1.0, 0.0, GridBagConstraints.WEST);

      GridBagUtil.add(this, new guiLabel(Intl.intl("Tangential Velocity:")),
                      0, y, 2, 1,
                      0, 12, 6, 12, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, pTangent, 2, y++, 2, 1,
                      0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 7
      d_RampTimeEditor.addToPanel(this, 0, y++, 0, 12, 6, 12);

      // row 8
      GridBagUtil.add(this, l, 0, y, 1, 1,
                      0, 12, 6, 12, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, d_windCombo, 1, y++, 1, 1,
                      0, 0, 6, 6, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 9
      GridBagUtil.add(this, new JSeparator(JSeparator.HORIZONTAL),
                      0, y++, 10, 1,
                      0, 12, 6, 0, GridBagConstraints.HORIZONTAL,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 10
      GridBagUtil.add(this, pAtmExpL, 0, y, 2, 1,
                      0, 30, 6, 12, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, d_atmProfExp, 2, y++, 1, 1,
                      0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                      0.0, 0.0, GridBagConstraints.WEST);

      // row 11
      GridBagUtil.add(this, pAtmOrigL, 0, y, 2, 1,
                      0, 30, 6, 12, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, d_atmProfOrig, 2, y++, 1, 1,
                      0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                      0.0, 0.0, GridBagConstraints.WEST);

      GridBagUtil.addGlue(this);

      // Radio button group linkage
      ButtonGroup g = new ButtonGroup();
      g.add(d_velRB);
      g.add(d_volumeFluxRB);
      g.add(d_massFluxTotalRB);
      g.add(d_exSpecMassFluxRB);

      d_velRB.setSelected(true);

      // Hook up enable/disables.
      LinkStatus.link(d_velRB, new Component[] { d_vel });
      LinkStatus.link(d_volumeFluxRB, new Component[] { d_volumeFlux });
      LinkStatus.link(d_massFluxTotalRB, new Component[] { d_massFluxTotal });

      // Both updates depend on which rate button is selected, so every button triggers them.
      ActionListener buttonListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateBlower();
          updateRampEditorEnabled();
        }
      };

      d_volumeFluxRB.addActionListener(buttonListener);
      d_velRB.addActionListener(buttonListener);
      d_massFluxTotalRB.addActionListener(buttonListener);
      d_exSpecMassFluxRB.addActionListener(buttonListener);
    }



    public boolean validateData(boolean mod, boolean complete) {
      if (super.validateData(mod, complete) == false) {
        return false;
      }
      if (d_RampTimeEditor.validateData(mod, complete) == false) {
        return false;
      }
      // The ground level check runs only when mod is true.
      if (mod) {
        // Warn if the origin is below the ground level.
        UnitDouble groundLevel = EltaBex.getApp().getMediator().getSimParams()
                                 .getEnvironment().getGroundLevel();
        UnitDouble originLevel = d_atmProfOrig.getValue();

        // The warning can be overridden: OK accepts the origin below ground level and only Cancel
        // fails validation. Closing the dialog returns neither and also passes.
        if (originLevel.compareTo(groundLevel) < 0) {
          String warning = Intl.intl("Warning: Atmospheric prifile origin "
                                     + "below simulation\nparameter "
                                     + "GROUND_LEVEL.");
          int retVal = JOptionPane.showConfirmDialog(this,
                                                     warning, Intl.intl("Warning"),
                                                     JOptionPane.OK_CANCEL_OPTION,
                                                     JOptionPane.WARNING_MESSAGE);

          if(retVal == JOptionPane.CANCEL_OPTION) {
            return(false);
          }
        }
      }

      return true;
    }

    @SuppressWarnings("unused")
    private void enableExSpecMassFlux(boolean v) {
      // Hiding the per-species option while it is selected would leave an invisible selection, so
      // velocity is selected first.
      if (v == false && true == d_exSpecMassFluxRB.isSelected()) {
        d_velRB.setSelected(true);
      }

      d_exSpecMassFluxRB.setVisible(v);
    }


    /**
      * Sets visibility of the total mass flux radio button based on
      * whether we're a supply.
      */
    public void setSurfaceDescription(String description) {
      // The comparison is against the localized SUPPLY string, so the description has to come from
      // the same Intl lookup.
      if (SUPPLY.equals(description)) {
        // Supplies hide the total mass flux option.
        d_massFluxTotalRB.setVisible(false);
        d_massFluxTotal.setVisible(false);
        // If total mass flux is selected fall back to velocity.
        if (d_massFluxTotalRB.isSelected()) {
          d_velRB.setSelected(true);
        }
      }
      else {
        d_massFluxTotalRB.setVisible(true);
        d_massFluxTotal.setVisible(true);
      }
    }


    /** Sets the column count of the text fields among the given components.
      */
    private void setColumns(int n, Component ... comp) {
      for (Component c : comp) {
        if (c instanceof JTextField) {
          ((JTextField) c).setColumns(n);
        }
      }
    }


    /**
     * Only supply and general surfaces adjust species injection. Selecting per-species mass flux
     * calls setInjectionOptions(true, false) and any other rate calls setInjectionOptions(false,
     * true). For exhausts the species panel is left as it is.
     */
    public void updateBlower() {
      if (d_profileListBox.getSelectedItem().equals(SUPPLY) ||
          d_profileListBox.getSelectedItem().equals(GENERAL)) {
        if (d_exSpecMassFluxRB.isSelected()) {
          d_specInjPanel.setInjectionOptions(true, false);
        }
        else {
          d_specInjPanel.setInjectionOptions(false, true);
        }
      }
    }


    /**
     * The three normal-flow fields share one sign rule; the tangential velocity fields are left
     * unrestricted.
     */
    private void setVelAboveZeroOnly(boolean onlyPostive) {
      setVelAboveZero(d_vel, onlyPostive);
      setVelAboveZero(d_volumeFlux, onlyPostive);
      setVelAboveZero(d_massFluxTotal, onlyPostive);
    }

    /**
     * Swapping the filter can reject or clear the current text, so the text is read first and
     * written back afterwards. With onlyPostive true only values above zero in the field's own
     * unit are accepted; otherwise the field is unbounded.
     */
    private void setVelAboveZero(ValueField<UnitDouble> field, boolean onlyPostive) {
      // Restrict the field to values above zero if requested.
      Unit unit = ((UnitDoubleFormat) field.getFormat())
                  .getUnitType().getUnit();
      String value = field.getText();

      field.setFilter(onlyPostive
                      ? UnitDoubleVR.above(0.0, unit, true)
                      : UnitDoubleVR.UNBOUNDED);
      field.setText(value);
    }

    public void updateRampEditorEnabled() {
      if (d_exSpecMassFluxRB.isSelected()) {
        d_RampTimeEditor.setEnabled(false);
      }
      else {
        d_RampTimeEditor.setEnabled(true);
      }
    }

    public void loadData(AirFlow a, boolean onlyPostive) {
      // Default values are taken from freshly built rate and profile objects so every field shows
      // a sensible value even for the options the loaded surface does not use. The tangential
      // defaults are read by casting a0.d_rate to NormalVel, which holds only while a default
      // AirFlow starts with a normal velocity rate.
      AirFlow a0 = new AirFlow();
      d_vel.setValue(new AirFlow.NormalVel().val);
      d_velT.setValue(((AirFlow.NormalVel) a0.d_rate).tanVelU);
      d_velBT.setValue(((AirFlow.NormalVel) a0.d_rate).tanVelV);
      d_volumeFlux.setValue(new AirFlow.VolumeFlux().val);
      d_massFluxTotal.setValue(new AirFlow.TotalMassFlux().val);
      d_atmProfExp.setValue(new AirFlow.AtmosphericProf().d_exponent);
      d_atmProfOrig.setValue(new AirFlow.AtmosphericProf().d_origin);

      // Reset to the velocity option first so a null AirFlow leaves the panel in its default state
      // and the species injection options match it.
      d_velRB.setSelected(true);
      updateBlower();
      d_windCombo.setSelectedIndex(0);

      // Applied before any value is loaded, so the filter is in force when the saved values are
      // set into the fields.
      setVelAboveZeroOnly(onlyPostive);

      // A null AirFlow keeps the defaults set above.
      if (a == null) {
         return;
      }

      if (a.d_rate instanceof AirFlow.NormalVel) {
        d_velRB.setSelected(true);
        d_vel.setValue(((AirFlow.NormalVel) a.d_rate).val);
      }
      else if (a.d_rate instanceof AirFlow.VolumeFlux) {
        d_volumeFluxRB.setSelected(true);
        d_volumeFlux.setValue(((AirFlow.VolumeFlux) a.d_rate).val);
      }
      else if (a.d_rate instanceof AirFlow.TotalMassFlux) {
        d_massFluxTotalRB.setSelected(true);
        d_massFluxTotal.setValue(((AirFlow.TotalMassFlux) a.d_rate).val);
      }
      else {
        d_exSpecMassFluxRB.setSelected(true);
      }

      // Compared by reference, not equals(): this relies on the combo box handing back the same
      // EXHAUST constant instance that was put into it. For exhausts the species injection panel
      // is neither loaded nor, in saveData, read, so their rate always carries a null species
      // list.
      if (d_profileListBox.getSelectedItem() != EXHAUST) {
        d_specInjPanel.loadData(a.d_rate.specInj);
      }

      // Must follow the radio selection above, since the ramp editor's enabled state depends on
      // whether per-species mass flux is chosen.
      updateRampEditorEnabled();

      d_velT.setValue(a.d_rate.tanVelU);
      d_velBT.setValue(a.d_rate.tanVelV);

      d_RampTimeEditor.loadFunction(a.d_rate.func);

      // The profile class picks the combo index; any profile other than parabolic or atmospheric
      // falls back to index 0 (top hat). The wind group visibility is set directly as well as
      // through the combo listener.
      if (a.d_profile instanceof AirFlow.ParabolicProf) {
        d_windCombo.setSelectedIndex(1);
        d_windGroup.setVisible(false);
      }
      else if (a.d_profile instanceof AirFlow.AtmosphericProf) {
        d_windCombo.setSelectedIndex(2);
        d_windGroup.setVisible(true);

        AirFlow.AtmosphericProf atmProf = (AirFlow.AtmosphericProf) a.d_profile;

        d_atmProfExp.setValue(atmProf.d_exponent);
        d_atmProfOrig.setValue(atmProf.d_origin);
      }
      else {
        d_windCombo.setSelectedIndex(0);
        d_windGroup.setVisible(false);
      }
    }


    public AirFlow saveData(PyroMod mod) {
      SpecInjList specInj = null;

      // Same reference test as in loadData; for an exhaust specInj stays null and every rate built
      // below receives null.
      if (d_profileListBox.getSelectedItem() != EXHAUST) {
        specInj = d_specInjPanel.saveData(mod);
      }

      TimeFunction f;

      // When per-species mass flux is selected the ramp editor is disabled, and a default time
      // function is stored instead of whatever the editor still shows.
      if (d_RampTimeEditor.isEnabled()) {
        f = d_RampTimeEditor.saveFunction();
      }
      else {
        f = TimeFunction.newDefault();
      }

      AirFlow.Rate r;
      UnitDouble tangentialU = d_velT.getValue();
      UnitDouble tangentialV = d_velBT.getValue();

      if (d_velRB.isSelected()) {
        r = new AirFlow.NormalVel(d_vel.getValue(), tangentialU, tangentialV, f, specInj);
      }
      else if (d_volumeFluxRB.isSelected()) {
        r = new AirFlow.VolumeFlux(d_volumeFlux.getValue(), tangentialU, tangentialV, f, specInj);
      }
      else if (d_massFluxTotalRB.isSelected()) {
        r = new AirFlow.TotalMassFlux(d_massFluxTotal.getValue(), tangentialU, tangentialV, f, specInj);
      }
      else {
        r = new AirFlow.ExSpecMassFlux(tangentialU, tangentialV, f, specInj);
      }

      AirFlow.IProfile p;
      // Indices follow profileNames in the constructor: 0 top hat, 1 parabolic, 2 atmospheric.
      // Reordering that array changes which profile is saved.
      int i = d_windCombo.getSelectedIndex();

      if (i == 1) {
        p = new AirFlow.ParabolicProf();
      }
      else if (i == 2) {
        p = new AirFlow.AtmosphericProf(((Double) d_atmProfExp.getValue()).doubleValue(),
                                        (UnitDouble) d_atmProfOrig.getValue());
      }
      else {
        p = new AirFlow.TopHatProf();
      }

      return new AirFlow(r, p);
    }
  } // end class AirFlowPanel
}
