/*
 * Dialog for choosing animated boundary output quantities, adding three settings tied to
 * particular quantities to the inherited quantity-set dialog. These are a characteristic velocity
 * used with the pressure coefficient, and a temperature and emissivity used with gauge heat flux.
 * The constructor builds the fields and layout, packs, and registers a table-model listener that
 * re-runs updateSelection, then fills the fields from the Boundaries record. updateSelection shows
 * each settings group only while its quantity is selected, and taskSaveValues combines the
 * inherited save with replacement tasks for the selected quantities' settings.
 */
package eltabex.gui.output;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.event.TableModelEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.output.Boundaries;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ComponentGroup;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Task;

public  class  BoundariesDlg extends QuantitySetDlg {
    
    // Data //
    private final Boundaries d_boundaries;
    private final ValueField<UnitDouble> d_charVelFld;
    private final ValueField<UnitDouble> d_gaugeTempFld;
    private final ValueField<Double> d_gaugeEmissivityFld;

    private final ComponentGroup  d_charVelGroup;
    private final ComponentGroup  d_gaugeTempGroup;

    // Methods //

    public  BoundariesDlg(JFrame frame, PyroMod mod) {
        super(frame, Intl.intl("Animated Boundary Quantities"), mod.getBoundaryOutput(), Integer.MAX_VALUE,
                PyroPrefs.LastBndfDlgSizeX, PyroPrefs.LastBndfDlgSizeY);

        d_boundaries = mod.getBoundaryOutput();

        // Create the fields
        d_charVelFld = ValueFields.udFld(UnitSystem.getSource(8));
        d_gaugeTempFld = ValueFields.udFld(UnitSystem.getSource(1));
        ValueFields.getFormat(d_gaugeTempFld).alias(null, new String[]{"TMPA"});
        // Null is allowed because loadBoundariesValues clears this field when gauge heat flux is
        // not in the record.
        d_gaugeTempFld.setNullAllowed(true);
        // Emissivity input is limited by DoubleVR to the range from 0.0 to 1.0.
        d_gaugeEmissivityFld = ValueFields.doubleFld(DoubleVR.between(0.0, 1.0, false, true));

        // Create the labels
        guiLabel velLabel = new guiLabel(Intl.intl("Characteristic Velocity for Pressure Coefficient:"));
        guiLabel gaugeTemperatureLabel = new guiLabel(Intl.intl("Temperature for Measuring Gauge Heat Flux:"));
        guiLabel gaugeEmissivityLabel = new guiLabel(Intl.intl("Emissivity for Measuring Gauge Heat Flux:"));

        // Create the layout of the dialog
        guiPanel dlgPanel = getDialogPane();
        dlgPanel.setLayout(new GridBagLayout());

        int  row = 0;

        GridBagUtil.add(dlgPanel, getResetButton(), 2, row++, 1, 1, 0,
                12, 6, 12, 0, 0.0, 0.0,
                13);
        GridBagUtil.add(dlgPanel, getspEnabledQuantities(), 0, row++, 3, 1, 0,
                0, 6, 12, 1, 1.0,
                1.0, 17);
        GridBagUtil.add(dlgPanel, getNumberQuansChosen(), 2, row++, 1, 1, 0,
                12, 6, 12, 0, 1.0,
                0.0, 13);
 
        // The velocity-sign row is added only if the dialog's quantities include VELOCITY;
        // otherwise row is not advanced.
        if (containsQauntity(Quantity.VELOCITY.create())) {
            GridBagUtil.add(dlgPanel, getVelSignLbl(), 0, row, 1, 1, 0,
                    12, 6, 12,
                    0, 0.0, 0.0,
                    17);
            GridBagUtil.add(dlgPanel, getVelSignCB(), 1, row++, 1, 1, 0, 0,
                    6, 12, 0, 0.0,
                    0.0, 17);
        }

        // Quantity-specific settings
        int   row0 = 50;
        // Quantity-specific rows start at row 50 so they always sit below the variable-length
        // block above; GridBagLayout gives empty rows no height, so the gap takes no space.
        GridBagUtil.add(dlgPanel, velLabel, 0, row0, 1, 1, 0,
                6, 6, 6, 0,
                0.0, 0.0, 17);
        GridBagUtil.add(dlgPanel, d_charVelFld, 1, row0++, 1, 1, 0,
                6, 6, 6,
                0, 0.0, 0.0,
                17);   // row0 = 51

        GridBagUtil.add(dlgPanel, gaugeTemperatureLabel, 0, row0, 1, 1, 0,
                6, 6, 6, 0, 0.0,
                0.0, 17);
        GridBagUtil.add(dlgPanel, d_gaugeTempFld, 1, row0++, 1, 1, 0,
                6, 6, 6,
                0, 0.0, 0.0,
                17);  // row0 = 52

        GridBagUtil.add(dlgPanel, gaugeEmissivityLabel, 0, row0, 1, 1, 0,
                6, 6, 6, 0, 0.0,
                0.0, 17);
        GridBagUtil.add(dlgPanel, d_gaugeEmissivityFld, 1, row0++, 1, 1, 0,
                6, 6, 6,
                0, 0.0, 0.0, 17);  // row0 = 53

        // Grouping each label with its fields lets updateSelection hide or show them as a unit;
        // the gauge group holds both the temperature and the emissivity.
        d_charVelGroup = new ComponentGroup(new Component[] { velLabel, d_charVelFld });
        d_gaugeTempGroup = new ComponentGroup(new Component[] { gaugeTemperatureLabel, d_gaugeTempFld, gaugeEmissivityLabel, d_gaugeEmissivityFld });

        // Pack the dialog
        pack();
        // pack runs before updateSelection first hides any group, so the minimum size reserves
        // room for all the rows.
        setMinimumSize(getPreferredSize());

        // Observe changes to the quantity selection
        getQuantitiesTable().getModel().addTableModelListener(  (TableModelEvent aEvent) -> { updateSelection(); } );

        // Load the dialog from the Bndf record
        loadBoundariesValues();

    }

    /**
     * {@inheritDoc} <br>
     */
    @Override
    protected String getTaskDesc() {
        return Intl.intl("Save Boundary Quantities");
    }

    protected void updateSelection() {
        // Visibility follows the current table selection rather than the saved record, so unsaved
        // choices show or hide settings at once.
        boolean showGaugeSettings = isMsrSelected(Quantity.GAUGE_HEAT_FLUX.create());
        d_gaugeTempGroup.setVisible(showGaugeSettings);
        d_charVelGroup.setVisible(isMsrSelected(Quantity.PRESSURE_COEFFICIENT.create()));
    }

    /** Load values from the Bndf record **/
    public void loadBoundariesValues() {
        // Field contents follow the saved record's quantities; when a quantity is absent, defaults
        // are shown instead: 1.0 for the velocity, no temperature and 0.9 for emissivity.
        if (d_boundaries.getQuantities().contains(Quantity.PRESSURE_COEFFICIENT.create())) {
            d_charVelFld.setValue(d_boundaries.getPressCoeffCharVel());
        } else {
            d_charVelFld.setValue(SIUS.newud(1.0, 8));
        }
        if (d_boundaries.getQuantities().contains(Quantity.GAUGE_HEAT_FLUX.create())) {
            d_gaugeTempFld.setValue(d_boundaries.getGaugeTemperature());
            d_gaugeEmissivityFld.setValue(d_boundaries.getGaugeEmissivity());
        } else {
            d_gaugeTempFld.setValue(null);
            d_gaugeEmissivityFld.setValue(0.9d);
        }
        updateSelection();
    }

    /**
     * Builds a CompositeTask with the superclass's save task first, then one replace task for each
     * setting whose quantity is selected.
     */
    public Task  taskSaveValues() {
        // Apply the other Bndf values
        CompositeTask task = new CompositeTask(getPyroMod());
        task.addTask(super.getSaveTask());

        // Now the values in this dialog
        Set<IQuantity>  selected = new HashSet<IQuantity>(getSelectedQuantities());
        // Settings of unselected quantities are not written, so the record keeps its earlier
        // values for them.
        if (selected.contains(Quantity.PRESSURE_COEFFICIENT.create())) {
            task.addTask(new AReplaceRefTask<UnitDouble>(d_boundaries.getPressCoeffCharVel(), d_charVelFld.getValue()) {

                @Override protected void set(UnitDouble ud) {
                    d_boundaries.setPressCoeffCharVel(ud);
                }
            });
        }
        // Temperature and emissivity are saved together under the single gauge heat flux check,
        // and the temperature may be null because its field allows it.
        if (selected.contains(Quantity.GAUGE_HEAT_FLUX.create())) {
            task.addTask(new AReplaceRefTask<UnitDouble>(d_boundaries.getGaugeTemperature(), d_gaugeTempFld.getValue()) {

                @Override protected void set(UnitDouble ud) {
                    d_boundaries.setGaugeTemperature(ud);
                }
            });
            task.addTask(new AReplaceRefTask<Double>(d_boundaries.getGaugeEmissivity(), d_gaugeEmissivityFld.getValue()) {

                @Override protected void set(Double d) {
                    d_boundaries.setGaugeEmissivty(d);
                }
            });
        }

        return task;
    }

}
