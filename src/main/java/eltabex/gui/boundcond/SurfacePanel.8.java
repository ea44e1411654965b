package eltabex.gui.boundcond;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.gui.TimeFunctionEditor;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;

public class SurfacePanel extends guiPanel implements IEditor<Surface> {

    private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();

    // Boundary condition model options
    public static final String CALC_TEMP_OPT = Intl.intl("Temperature Calculated");
    public static final String ADIABATIC_OPT = Intl.intl("Adiabatic");
    public static final String FIXED_TEMP_OPT = Intl.intl("Fixed Temperature");
    public static final String NETFLUX_OPT = Intl.intl("Net Heat Flux");
    public static final String TOTALFLUX_OPT = Intl.intl("Total Heat Flux");

    /** Panel for showing and editing thermal properties. */
    private class ThermalPanel
            extends guiPanel {

        private final guiRadioButton d_defaultHTModelRb;
        private final guiRadioButton d_logHTModelRb;
        private final guiRadioButton d_userHTModelRb;
        private final ValueField<UnitDouble> d_heatTransCoef;
        private final guiComboBox d_bcOptCombo;
        private final ValueField<UnitDouble> d_surfaceTemp;
        private final ValueField<UnitDouble> d_netFlux;
        private final ValueField<UnitDouble> d_convFlux;
        private final guiDoubleField d_emissivity;
        private final TimeFunctionEditor d_rampTimeEditor;

        /** Creates new ThermalPanel */
        public ThermalPanel() {
            setLayout(new GridBagLayout());

            d_defaultHTModelRb = new guiRadioButton(Intl.intl("Default"));
            d_logHTModelRb = new guiRadioButton(Intl.intl("Logarithmic"));
            d_userHTModelRb = new guiRadioButton(Intl.intl("Specify Heat Transfer Coefficient"));

            // Assemble controls for convection level 1
            new guiButtonGroup(new AbstractButton[]{
                d_defaultHTModelRb,
                d_logHTModelRb,
                d_userHTModelRb});
            d_defaultHTModelRb.setSelected(true);

            // Create convection model stuff
            d_heatTransCoef = ValueFields.udFld(UnitSystem.getSource(81));

            // Create the convection level 2 controls
            LinkStatus.link(d_userHTModelRb, new Component[]{d_heatTransCoef});
            // Choosing a user coefficient fills an empty field with zero, so a value is present
            // before the field takes focus.
            d_userHTModelRb.addActionListener(event -> {
                if (d_heatTransCoef.isEmpty()) {
                    d_heatTransCoef.setValue(SIUS.newud(0.0,
                                               81));
                }
                d_heatTransCoef.requestFocusInWindow();
            });

            // Create the BC opt combo
            guiLabel label = new guiLabel(Intl.intl("Boundary Condition Model:"));
            d_bcOptCombo = new guiComboBox(new Object[]{
                ADIABATIC_OPT,
                FIXED_TEMP_OPT,
                NETFLUX_OPT,
                TOTALFLUX_OPT
            });

            // Create the temperature controls
            guiLabel surfTempLbl = new guiLabel(Intl.intl("Surface Temperature"));
            guiLabel emissivityLbl = new guiLabel(Intl.intl("Emissivity"));
            guiLabel netFluxLbl = new guiLabel(Intl.intl("Net Heat Flux"));
            guiLabel convFluxLbl = new guiLabel(Intl.intl("Convective Heat Flux"));
            d_surfaceTemp = ValueFields.udFld(UnitSystem.getSource(1));
            // A null surface temperature is allowed, and with the alias below an empty field shows
            // as "TMPA".
            d_surfaceTemp.setNullAllowed(true);
            ValueFields.getFormat(d_surfaceTemp).alias(null, "", "TMPA");
            d_netFlux = ValueFields.udFld(UnitSystem.getSource(33));
            d_convFlux = ValueFields.udFld(UnitSystem.getSource(33));
            d_emissivity = new guiDoubleField();
            d_rampTimeEditor = newTimeFuncEditor();

            d_bcOptCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    surfTempLbl.setEnabled(false);
                    emissivityLbl.setEnabled(false);
                    netFluxLbl.setEnabled(false);
                    convFluxLbl.setEnabled(false);
                    d_surfaceTemp.setEnabled(false);
                    d_emissivity.setEnabled(false);
                    d_netFlux.setEnabled(false);
                    d_convFlux.setEnabled(false);
                    d_rampTimeEditor.setEnabled(false);

                    // Every option starts disabled; each branch below re-enables only the controls
                    // that option uses, so a field left over from a previous selection never stays
                    // editable.
                    if (d_bcOptCombo.getSelectedItem().equals(ADIABATIC_OPT)) {
                        // Adiabatic exposes no emissivity field, so the value is reset to 1.0 here
                        // rather than keeping whatever the previous option had.
                        d_emissivity.setValue(1.0);
                    } else if (d_bcOptCombo.getSelectedItem().equals(FIXED_TEMP_OPT)) {
                        surfTempLbl.setEnabled(true);
                        emissivityLbl.setEnabled(true);
                        d_surfaceTemp.setEnabled(true);
                        d_emissivity.setEnabled(true);
                    } else if (d_bcOptCombo.getSelectedItem().equals(NETFLUX_OPT)) {
                        netFluxLbl.setEnabled(true);
                        emissivityLbl.setEnabled(true);
                        d_netFlux.setEnabled(true);
                        d_emissivity.setEnabled(true);
                    } else if (d_bcOptCombo.getSelectedItem().equals(TOTALFLUX_OPT)) {
                        convFluxLbl.setEnabled(true);
                        surfTempLbl.setEnabled(true);
                        emissivityLbl.setEnabled(true);
                        d_convFlux.setEnabled(true);
                        d_surfaceTemp.setEnabled(true);
                        d_emissivity.setEnabled(true);
                        d_rampTimeEditor.setEnabled(true);
                    } else if (d_bcOptCombo.getSelectedItem().equals(CALC_TEMP_OPT)) {
                        emissivityLbl.setEnabled(true);
                        d_emissivity.setEnabled(true);
                    }
                }
            });

            // Runs after the combo listener is attached so the first load also sets which controls
            // are enabled.
            loadData(null);

            // Assemble into a group
            int r = 0;
            GridBagUtil.add(this, new TitleSeparator(Intl.intl("Convective Heat Transfer Model")), 0, r++, 0, 1, 12, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_defaultHTModelRb, 0, r++, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_logHTModelRb, 0, r++, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_userHTModelRb, 0, r, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_heatTransCoef, 2, r++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(this, new TitleSeparator(Intl.intl("Thermal Boundary Conditions")), 0, r++, 0, 1, 12, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, label, 0, r, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_bcOptCombo, 2, r++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(this, surfTempLbl, 0, r, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_surfaceTemp, 2, r++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, emissivityLbl, 0, r, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_emissivity, 2, r++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(this, netFluxLbl, 0, r, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_netFlux, 2, r++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(this, convFluxLbl, 0, r, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_convFlux, 2, r++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            d_rampTimeEditor.addToPanel(this, 0, r++, 0, 30, 6, 12);

            GridBagUtil.addGlue(this); // -- eat space
        }

        public void updateOptions(Object... options) {
            d_bcOptCombo.setItems(options);
            loadData(null);
        }

        /** Load data into the panel. */
        public void loadData(TempRegulation regulation0) {
            TempRegulation regulation = null;
            // The checks go in this order, not in the combo's order, so with the full option set
            // Fixed Temperature provides the defaults.
            if (d_bcOptCombo.contains(FIXED_TEMP_OPT)) {
                regulation = TempRegulation.newFixedTempTR(null, 0.9, null, false);
            } else if (d_bcOptCombo.contains(CALC_TEMP_OPT)) {
                regulation = TempRegulation.newCalcTempTR(0.9, null, false);
            } else if (d_bcOptCombo.contains(NETFLUX_OPT)) {
                regulation = TempRegulation.newNetHeatFluxTR(new UnitDouble(0.0, d_currentUS.getUnit(33)),
                                                             0.9, null, false);
            } else if (d_bcOptCombo.contains(ADIABATIC_OPT)) {
                regulation = TempRegulation.newAdiabaticTR(null, false);
            } else if (d_bcOptCombo.contains(TOTALFLUX_OPT)) {
                regulation = TempRegulation.newFixedHeatFluxTR(
                        new UnitDouble(0.0, d_currentUS.getUnit(1)),
                        new UnitDouble(0.0, d_currentUS.getUnit(33)),
                        null,
                        0.9,
                        null,
                        false);
            } else {
                assert (false);
            }
            forceLoad(regulation);

            if (regulation0 == null) {
                return;
            }
            forceLoad(regulation0);
        }

        /** Force the specified temp regulation to be loaded into the panel. */
        private void forceLoad(TempRegulation tr) {
            // Convection level 1
            if (tr.d_logarithmic) {
                d_logHTModelRb.setSelected(true);
            } else if (tr.d_htCoef != null) {
                d_userHTModelRb.setSelected(true);
                d_heatTransCoef.setValue(tr.d_htCoef);
            } else {
                d_defaultHTModelRb.setSelected(true);
            }

            // Setting the combo item fires its listener, which enables the matching controls; the
            // value fields are filled after that.
            if (tr.isAdiabaticTR()) {
                d_bcOptCombo.setSelectedItem(ADIABATIC_OPT);
            } else if (tr.isNetHeatFluxTR()) {
                d_bcOptCombo.setSelectedItem(NETFLUX_OPT);
                d_netFlux.setValue(tr.d_thermalBCs.d_netHeatFlux);
                d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
            } else if (tr.isGrossFluxTR()) {
                d_bcOptCombo.setSelectedItem(TOTALFLUX_OPT);
                d_convFlux.setValue(tr.d_thermalBCs.d_heatFlux);
                d_surfaceTemp.setValue(tr.d_thermalBCs.d_temperature);
                d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
                d_rampTimeEditor.loadFunction(tr.d_thermalBCs.d_rampup);
            } else if (tr.isCalcTempTR()) {
                d_bcOptCombo.setSelectedItem(CALC_TEMP_OPT);
                d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
            } else if (tr.isFixedTempTR()) {
                d_bcOptCombo.setSelectedItem(FIXED_TEMP_OPT);
                d_surfaceTemp.setValue(tr.d_thermalBCs.d_temperature);
                d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
            }
        }

        /** Validates the panel using the super class check. */
        @Override
        public boolean validateData(boolean beep,
                boolean setFocus) {
            return super.validateData(beep, setFocus);
        }

        /** Save all the data and return the appropriate TR. */
        public TempRegulation saveData() {
            // The coefficient is only kept when the user model is chosen; the default and
            // logarithmic models save null.
            UnitDouble htCoef = null;
            if (d_userHTModelRb.isSelected()) {
                // Whether the logarithmic model is on is passed separately, so the default model
                // is saved as null with a false flag.
                htCoef = d_heatTransCoef.getValue();
            }
            if (d_bcOptCombo.getSelectedItem().equals(ADIABATIC_OPT)) {
                return TempRegulation.newAdiabaticTR(htCoef, d_logHTModelRb.isSelected());
            }
            if (d_bcOptCombo.getSelectedItem().equals(FIXED_TEMP_OPT)) {
                return TempRegulation.newFixedTempTR(d_surfaceTemp.getValue(),
                                                     d_emissivity.getValue(),
                                                     htCoef,
                                                     d_logHTModelRb.isSelected());
            }
            if (d_bcOptCombo.getSelectedItem().equals(CALC_TEMP_OPT)) {
                return TempRegulation.newCalcTempTR(d_emissivity.getValue(), htCoef, d_logHTModelRb.isSelected());
            }
            if (d_bcOptCombo.getSelectedItem().equals(NETFLUX_OPT)) {
                return TempRegulation.newNetHeatFluxTR(d_netFlux.getValue(),
                                                       d_emissivity.getValue(),
                                                       htCoef,
                                                       d_logHTModelRb.isSelected());
            }
            if (d_bcOptCombo.getSelectedItem().equals(TOTALFLUX_OPT)) {
                // Temperature and convective flux are read together here; a null temperature is
                // accepted because the surface temperature field allows null.
                return TempRegulation.newFixedHeatFluxTR(d_surfaceTemp.getValue(),
                                                         d_convFlux.getValue(),
                                                         d_rampTimeEditor.saveFunction(),
                                                         d_emissivity.getValue(),
                                                         htCoef,
                                                         d_logHTModelRb.isSelected());
            }

            // Shouldn't ever get here
            return null;
        }
    }
}
