/*
 * Edits the Plot 3D output settings: an enable checkbox, an output interval and the quantity table
 * inherited from QuantitySetDlg. The constructor lays out the components, ties their enabled state
 * to the checkbox and loads the current interval from the file output settings. A null interval
 * means output is off, and taskSaveValues keeps that rule by storing null whenever the checkbox is
 * clear. Two actions passed to the superclass find this dialog through their "QuantityDlg" value
 * and replace the selection with preset quantities, offering to add any predefined species that
 * are missing.
 */
package eltabex.gui.output;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.SimParams;
import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.output.Plot3d;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.tasks.AddTask;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.TypedProp;

public class Plot3dDlg extends QuantitySetDlg {
    
    /**
     * Its selection state decides both which components are enabled and whether an interval or
     * null is saved.
     */
    private final guiCheckBox d_enable = new guiCheckBox(Intl.intl("Enable Plot 3D Output"));
    private final guiLabel d_intervalLbl = new guiLabel(Intl.intl("Output Interval:"));
    /**
     * Assigned in the constructor rather than here because it needs the unit source looked up from
     * UnitSystem.
     */
    private final ValueField<UnitDouble> d_intervalFd;

    public Plot3dDlg(JFrame parent, String title, AMeasurementSet mSet,
                     int inTableSelCol, TypedProp<Integer> quantitySelection,
                     TypedProp<Integer> stateSelection) {
        // The preset actions are static classes built as super arguments, where "this" cannot yet
        // be referenced, so they reach the dialog later through their "QuantityDlg" value.
        super(
                parent, title, mSet, inTableSelCol, quantitySelection, stateSelection,
                new FDSDefaultAction(Intl.intl("FDS Default")),
                new PFQuantitiesAction(Intl.intl("Pathfinder Quantities"))
        );
        // unit source 2 is the time unit
        d_intervalFd = ValueFields.udFld(UnitSystem.getSource(2), PLOT3d_INTERVAL_RANGE);

        final guiPanel dialogPane = getDialogPane();
        dialogPane.setLayout(new GridBagLayout());

        // Each call passes one component to be linked to the enable checkbox; the velocity sign
        // controls are not linked and are handled in setComponentStatus instead.
        LinkStatus.link(d_enable, new Component[]{getQuantitiesTable()});
        LinkStatus.link(d_enable, new Component[]{getNumberQuansChosen()});
        LinkStatus.link(d_enable, new Component[]{d_intervalLbl});
        LinkStatus.link(d_enable, new Component[]{d_intervalFd});
        LinkStatus.link(d_enable, new Component[]{getResetButton()});

        // row advances only after the last cell of a grid row. Row 0 holds checkbox and reset, row
        // 1 the table, row 2 the interval and the count, and the optional velocity row comes last.
        int row = 0;
        GridBagUtil.add(dialogPane, d_enable, 0, row, 2, 1, 0, 12, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(dialogPane, getResetButton(), 2, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.EAST);
        // The table spans all three columns and is the only component with weights of 1 on both
        // axes, so it takes any extra space when the dialog is resized.
        GridBagUtil.add(dialogPane, getspEnabledQuantities(), 0, row++, 3, 1, 0, 12, 6, 12, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);
        GridBagUtil.add(dialogPane, d_intervalLbl, 0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(dialogPane, d_intervalFd, 1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(dialogPane, getNumberQuansChosen(), 2, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 1, 0, GridBagConstraints.EAST);
        
        
        // The velocity sign row is added only when the table offers a velocity quantity; otherwise
        // its components are never placed in the pane.
        if (containsQauntity(Quantity.VELOCITY.create())) {
            GridBagUtil.add(dialogPane, getVelSignLbl(), 0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(dialogPane, getVelSignCB(), 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        }
        
        // Matches the field width to the velocity sign combo box so the second column lines up;
        // this runs even when that combo box was not added.
        d_intervalFd.setPreferredSize(new Dimension(getVelSignCB().getPreferredSize().width, d_intervalFd.getPreferredSize().height));

        // Settings are loaded before the listener is registered, so setSelected here does not
        // trigger the listener and the status is applied explicitly inside the load.
        loadPlot3dSettings();

        d_enable.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                setComponentStatus(e.getStateChange());
            }
        });

    }
    
    /**
     * SELECTED defers to the inherited updateVelSign; DESELECTED disables the velocity sign label
     * and combo box directly. Any other state change is ignored.
     */
    private void setComponentStatus(int StateChange) {
        if (StateChange == ItemEvent.SELECTED) {
            updateVelSign();
        } else if (StateChange == ItemEvent.DESELECTED) {
            getVelSignLbl().setEnabled(false);
            getVelSignCB().setEnabled(false);
        }
    }

    /**
     * A null interval means output is disabled. The field is still filled with 10 in the
     * application's time unit, so re-enabling it starts from that value rather than an empty
     * field.
     */
    private void loadPlot3dSettings() {
        SimParams.FileOutput fo = getFileOutput();
        if (fo.getDtPlot3dFile() != null) {
            d_intervalFd.setValue(fo.getDtPlot3dFile());
        }
        else {
            d_intervalFd.setValue(new UnitDouble(10.0, EltaBex.getApp().getUnitSystem().getTimeUnit()));
        }

        final boolean enable = fo.getDtPlot3dFile() != null;
        d_enable.setSelected(enable);
        if (enable) {
            setComponentStatus(ItemEvent.SELECTED);
        } else {
            setComponentStatus(ItemEvent.DESELECTED);
        }
    }

    /**
     * Writes the file output directly, unlike taskSaveValues, which wraps the same change in a
     * task.
     */
    private void savePlot3dSettings() {
        if (d_enable.isSelected()) {
            getFileOutput().setDtPlot3dFile((UnitDouble) d_intervalFd.getValue());
        } else {
            getFileOutput().setDtPlot3dFile(null);
        }
    }

    /**
     * Builds one composite task: the superclass's quantity save first, then a reference
     * replacement of the interval from its current value to the field value, or to null when
     * disabled.
     */
    public Task taskSaveValues() {
        PyroMod mod = getPyroMod();
        CompositeTask task = new CompositeTask(getPyroMod());
        task.addTask(super.getSaveTask());

        UnitDouble newDt = null;
        if (d_enable.isSelected()) {
            newDt = (UnitDouble) d_intervalFd.getValue();
        }
        // The old value is read now, when the task is built, and set() writes through the captured
        // model to the file output settings.
        task.addTask(new AReplaceRefTask<UnitDouble>(getFileOutput().getDtPlot3dFile(), newDt){
            @Override
            protected void set(UnitDouble dt) {
                mod.getSimParams().getFileOutput().setDtPlot3dFile(dt);
            }
        });


        return task;
    }
    
    /**
     * Looks up the model's species by the predefined species' name; callers treat a null result as
     * the species being absent.
     */
    public ExSpec getSpecies(ExSpecList.Predefined outSpecies) {
        return getPyroMod().getExSpecList().find(outSpecies.spec.getName(), ExSpec.class, true);
    }

    /**
     * Scans the map for the entry whose predefined spec equals sp. If nothing matches, the
     * assertion fires when assertions are enabled, and otherwise null is returned.
     */
    private static Quantity getQuantityForSpecies(Map<ExSpecList.Predefined, Quantity> pfSpecToPF3d, ExSpec sp) {
        for (Map.Entry<ExSpecList.Predefined, Quantity> e : pfSpecToPF3d.entrySet()) {
            if (e.getKey().spec.equals(sp)) {
                return e.getValue();
            }
        }
        assert false;
        return null;
    }

    private void setPFQuantitiesSelection() {
        Map<ExSpecList.Predefined, Quantity> species = new HashMap<>();
        species.put(ExSpecList.Predefined.CARBON_DIOXIDE, Quantity.SPEC_VOLUME_FRACTION);
        species.put(ExSpecList.Predefined.CARBON_MONOXIDE, Quantity.SPEC_VOLUME_FRACTION);
        species.put(ExSpecList.Predefined.SOOT, Quantity.SPEC_VISIBILITY);
        species.put(ExSpecList.Predefined.OXYGEN, Quantity.SPEC_VOLUME_FRACTION);

        List<ExSpecList.Predefined> pf = new ArrayList<>(species.keySet());
        List<ExSpec> nonNulls = new ArrayList<>();
        // Despite its name, this list holds a null for every missing species. It stays
        // index-aligned with pf, which the later loops rely on to recover the names.
        pf.forEach(f -> nonNulls.add(getSpecies(f)));

        boolean hasNull = nonNulls.stream().anyMatch(Objects::isNull);
        Set toSelect = new HashSet<>();
        for (ExSpec sp : nonNulls) {
            if (sp != null) {
                toSelect.add(getQuantityForSpecies(species, sp).create(sp));
            }
        }

        // Missing species are listed one per line, and the singular or plural message is chosen by
        // count: for example, two missing species use the plural text.
        if (hasNull) {
            List<String> speciesNames = new LinkedList<>();
            for (int ii = 0; ii < pf.size(); ii++) {
                if (nonNulls.get(ii) == null) {
                    speciesNames.add(pf.get(ii).spec.getName());
                }
            }

            final String namesCombined = String.join("\n", speciesNames);
            final String message;
            if (speciesNames.size() == 1) {
                message = Intl.intl("The following species needs to be added:%n%s%nDo you want to add this species?");
            }
            else {
                message = Intl.intl("The following species need to be added:%n%s%nDo you want to add these species?");
            }

            final int selected = JOptionPane.showConfirmDialog(
                    this,
                    String.format(message, namesCombined),
                    String.format(Intl.intl("Add missing species")),
                    JOptionPane.YES_NO_CANCEL_OPTION
            );
            // NO keeps only the quantities of species already present. YES adds copies of the
            // missing predefined species. Cancel or closing the dialog returns without changing
            // the selection.
            if (selected == JOptionPane.NO_OPTION) {
                // ok, carry on
            }
            else if (selected == JOptionPane.YES_OPTION) {
                // create and add species
                List<ExSpec> specToAdd = new ArrayList<>();
                for (int ii = 0; ii < pf.size(); ii++) {
                    if (nonNulls.get(ii) == null) {
                        specToAdd.add(new ExSpec(pf.get(ii).spec));
                    }
                }

                // The addition runs through the model's task manager, and the table model is
                // refreshed afterward so the new species' quantities exist before they are
                // selected.
                AddTask specAdd = new AddTask<>(getPyroMod().getExSpecList(), specToAdd);
                getPyroMod().getTaskManager().exec(specAdd, Intl.intl("New Extra Species"));
                updateMeasurementTableModel();

                for (ExSpec sp : specToAdd) {
                    toSelect.add(getQuantityForSpecies(species, sp).create(sp));
                }

            }
            else {
                // cancel action
                return;
            }
        }

        // Clearing first makes the preset replace the current selection instead of adding to it.
        clearSelection();
        selectQuantities(toSelect);
        updateUI();
        updateNumQuansSelected();
    }
    
    /**
     * Does not clear the selection itself; FDSDefaultAction clears it before calling this.
     */
    private void setFDSDefaultSelection() {
        selectQuantities(new Plot3d().getQuantities());
    }

    private static class PFQuantitiesAction extends guiAction {
        public PFQuantitiesAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The type check makes the action do nothing when its "QuantityDlg" value is missing
            // or is some other dialog.
            if (getValue("QuantityDlg") instanceof Plot3dDlg) {
                Plot3dDlg dlg = (Plot3dDlg) getValue("QuantityDlg");
                dlg.setPFQuantitiesSelection();
            }
        }
    }

    private static class FDSDefaultAction extends guiAction {
        public FDSDefaultAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (getValue("QuantityDlg") instanceof Plot3dDlg) {
                Plot3dDlg dlg = (Plot3dDlg) getValue("QuantityDlg");
                dlg.clearSelection();
                dlg.setFDSDefaultSelection();
            }
        }
    }
    /**
     * Interval field range with a lower bound of 0 in the SI time unit; the constructor applies it
     * to the interval field.
     */
    public static final UnitDoubleVR PLOT3d_INTERVAL_RANGE = UnitDoubleVR.above(0.0, SIUS.getInstance().getTimeUnit(), false);

}
