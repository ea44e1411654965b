/*
 * Builds the Swing editor that a ModelObjectDialog uses to edit the particle type, droplet count
 * and insertion settings of one or more particle clouds at once. load reads each setting through
 * Composite object properties, which give a uniform value when every selected cloud agrees;
 * otherwise the matching field is left empty or the option group is cleared. save writes the
 * values back through the same properties, setting the variant type before its values. The chosen
 * particle (tracer or not) and whether the clouds have point or volume geometry feed
 * updateEnabled, which hides or disables options in both nested panels.
 */
package eltabex.gui.geom;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.Property;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.PartCloud.ConstDropletCount;
import eltabex.domain.geom.PartCloud.DropDensityCount;
import eltabex.domain.geom.PartCloud.IDropletCount;
import eltabex.domain.geom.PartCloud.IInsertion;
import eltabex.domain.geom.PartCloud.InsertOnce;
import eltabex.domain.geom.PartCloud.InsertPeriodically;
import eltabex.domain.geom.PartCloud.PerCellCount;
import eltabex.domain.particle.Particle;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.Point;
import thunderheadeng.gui.ComponentGroup;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Edits particle clouds.
 */
public class PartCloudEditor implements ModelObjectDialog.IEditor<PartCloud> {
    /**
     * Owning dialog; its getMode() decides whether an empty particle selection is accepted, since
     * both validateData and the Edit Particles action act only when it returns 0.
     */
    private final ModelObjectDialog d_parent;
    private final ParticleComboBox d_particleCombo;
    private final DropletCountPanel d_dropletCountPanel;
    private final InsertionPanel d_insertPanel;
    private final JButton d_editPartBtn;
    /** Tracks whether the loaded geometry is non-point */
    private Property<Boolean> d_geom3d;

    /**
     * Both nested panels are built with nullAllowed true, so their fields can stay empty when the
     * loaded clouds hold differing values.
     */
    public PartCloudEditor(ModelObjectDialog parent, PyroMod theMod) {
        d_parent = parent;
        d_dropletCountPanel = new DropletCountPanel(true);
        d_insertPanel = new InsertionPanel(theMod, parent.getNameSource(),
                                           true);
        // Placeholder until load computes the real geometry property from the loaded clouds.
        d_geom3d = Property.nonUniform();

        d_particleCombo =
                new ParticleComboBox(EltaBex.getApp().getMediator()
                                            .getPartList(), null, null);
        // JComboBox fires an item event for the deselected item as well as the selected one, so
        // only SELECTED events trigger a refresh.
        d_particleCombo.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                updateEnabled();
            }
        });
        d_editPartBtn = new JButton(Intl.intl("Edit Particles") + "...");
        // After the particle editor closes, an empty selection is filled with the first listed
        // particle when the dialog's mode is 0, so validateData will then pass; enabling is
        // refreshed because the selected particle may have changed type.
        d_editPartBtn.addActionListener(evt -> {
            Actions.editParticles((Particle) d_particleCombo.getSelectedItem());
            if (d_particleCombo.getSelectedItem() == null &&
                    d_particleCombo.getItemCount() > 0 &&
                    d_parent.getMode() == 0) {
                d_particleCombo.setSelectedIndex(0);
            }
            updateEnabled();
        });
    }

    @Override
    public boolean isControllable(PartCloud object) {
        return false;
    }

    /**
     * A tracer flag is derived from the combo: with no selection it is non-uniform, otherwise it
     * is whether the selected particle has type TRACER. Both panels then get the tracer flag and
     * the geometry flag loaded in load.
     */
    public void updateEnabled() {
        Property<Boolean> tracer;
        if (d_particleCombo.getSelectedItem() == null) {
            tracer = Property.nonUniform();
        } else {
            tracer =
                    Property.of(((Particle) d_particleCombo.getSelectedItem())
                                               .isType(Particle.Type.TRACER));
        }
        d_insertPanel.updateEnabled(tracer, d_geom3d);
        d_dropletCountPanel.updateEnabled(tracer, d_geom3d);
    }

    @Override
    public String getDialogTitle() {
        return Intl.intl("Particle Cloud Properties");
    }

    @Override
    public Class<PartCloud> getType() {
        return PartCloud.class;
    }

    /**
     * Fails only when no particle is selected and the dialog's mode is 0, showing a message if
     * asked; the reset flag is not read.
     */
    @Override
    public boolean validateData(Component parent, boolean showMessage,
                                boolean reset) {
        if (d_particleCombo.getSelectedItem() == null &&
                d_parent.getMode() == 0) {
            if (showMessage) {
                guiDialog
                        .showInvalidEntryMessage(parent,
                                                 Intl.intl("A valid particle " +
                                                                   "must be " +
                                                                   "selected" +
                                                                   "."));
            }
            return false;
        }
        return true;
    }

    /**
     * Places the particle row first, then each nested panel under its own titled separator.
     */
    @Override
    public void add(ModelObjectDialog parent, GridBagHelper help) {
        help.addRow(Intl.intl("Particle") + ":", d_particleCombo,
                    d_editPartBtn, 0);
        help.addFilledRow(new TitleSeparator(Intl.intl("Droplet Count")));
        help.addIdentRow(d_dropletCountPanel, 1.0, 0);
        help.addFilledRow(new TitleSeparator(Intl.intl("Insertion")));
        help.addIdentRow(d_insertPanel, 1.0, 0);
    }

    @Override
    public List<Pair<String, guiPanel>> getExtraTabs() {
        return Collections.emptyList();
    }

    private Collection<? extends PartCloud> d_loadedObjs =
            Collections.emptyList();

    /**
     * Selecting the particle fires the combo listener, which runs updateEnabled with the old
     * geometry flag, so d_geom3d is recomputed afterwards and updateEnabled is called again to
     * apply it.
     */
    @Override
    public void load(PyroMod mod, Collection<? extends PartCloud> objs) {
        d_insertPanel.loadData(objs);
        // Uniform only if every cloud uses the same particle; otherwise the combo is cleared.
        Property<Particle> part = Composite.getProp(PartCloud.partProp, objs);
        d_particleCombo.setSelectedItem(part.orElse(null));
        d_dropletCountPanel.loadData(objs);

        // True for clouds whose local geometry is not a Point; non-uniform when the selection
        // mixes point and volume clouds.
        d_geom3d = Composite.getProp(hasVolumeProp, objs);
        updateEnabled();

        d_loadedObjs = objs;
    }

    /**
     * Writes insertion, particle and droplet count in the same order load reads them.
     */
    @Override
    public void save(PyroMod mod, Collection<? extends PartCloud> objs) {
        d_insertPanel.saveData(objs);
        // An empty combo is passed as an empty Property rather than a particle.
        var particle = Property.ofNullable((Particle) d_particleCombo.getSelectedItem());
        Composite.setProp(PartCloud.partProp, particle, objs);
        d_dropletCountPanel.saveData(objs);
    }

    /**
     * Read-only geometry check used by load: get reports whether the local geometry is something
     * other than a Point, and set does nothing.
     */
    Composite.AObjectProp<PartCloud, Boolean> hasVolumeProp =
            new Composite.AObjectProp<>(PartCloud.class) {
                @Override
                public Boolean get(PartCloud object) {
                    var local = object.getGeom().getLocalGeom();
                    return !(local instanceof Point);
                }

                @Override
                public void set(PartCloud object, Boolean value) {
                }
            };

    /**
     * Fixes the object class to PartCloud, so each accessor below only has to supply get and set.
     */
    private abstract static class AProp<PropT> extends Composite.AObjectProp<PartCloud, PropT> {
        public AProp() {
            super(PartCloud.class);
        }
    }

    /**
     * Panel for customizing the droplet generation options
     */
    public static class DropletCountPanel extends guiPanel {
        /**
         * The three radio buttons select the droplet count variant: density maps to
         * DropDensityCount, droplets per cell to PerCellCount, and constant to ConstDropletCount.
         */
        private final guiRadioButton d_densityRB;
        private final guiRadioButton d_constantRB;
        private final guiRadioButton d_cellDensityRB;
        private final ValueField<Integer> d_constant;
        private final ValueField<UnitDouble> d_density;
        private final ValueField<Integer> d_cellDensity;
        /**
         * Multi-state box; state 2 stands for a mixed value across the loaded clouds.
         */
        private final guiMultiStateCheckBox d_cellCenteredCB;
        private final ButtonGroup d_group;
        /**
         * Clouds from the last loadData(Collection) call, checked in validateData for point
         * geometry.
         */
        private Collection<? extends PartCloud> d_loadedObjs =
                Collections.emptyList();

        /**
         * nullAllowed lets every value field be left empty, for multi-object editing.
         */
        public DropletCountPanel(boolean nullAllowed) {
            setLayout(new GridBagLayout());
            d_densityRB = new guiRadioButton(Intl.intl("Density") + ":");
            d_cellDensityRB =
                    new guiRadioButton(Intl.intl("Droplets/cell:"));
            d_constantRB = new guiRadioButton(Intl.intl("Constant") + ":");
            d_densityRB.setSelected(true);
            d_density =
                    ValueFields.udFld(10.0,
                                      SIUS.unit(55),
                                      UnitSystem.getSource(55));
            d_cellDensity = ValueFields.intFld(1);
            d_cellCenteredCB = new guiMultiStateCheckBox(Intl.intl(
                    "Cell-centered"));
            d_constant = ValueFields.intFld();
            d_cellDensity.setNullAllowed(nullAllowed);
            d_constant.setNullAllowed(nullAllowed);
            d_density.setNullAllowed(nullAllowed);

            // The button group makes the options mutually exclusive, and each link ties a radio
            // button to the fields of its own option.
            d_group = guiUtil.group(d_densityRB, d_cellDensityRB,
                                    d_constantRB);
            LinkStatus.link(d_densityRB, d_density);
            LinkStatus.link(d_constantRB, d_constant);
            LinkStatus.link(d_cellDensityRB, d_cellDensity, d_cellCenteredCB);

            GridBagHelper gbc = new GridBagHelper(this);
            gbc.addRow(d_densityRB, d_density, 0);
            gbc.addRow(d_cellDensityRB, d_cellDensity, d_cellCenteredCB, 0);
            gbc.addRow(d_constantRB, d_constant, 0);
            gbc.finalizeRows();
            // Initial field values are taken from default-constructed count objects, so the panel
            // starts with the domain defaults.
            d_density.setValue(new DropDensityCount().d_density);
            d_constant.setValue(new ConstDropletCount().d_dropCount);
            d_cellDensity.setValue(new PerCellCount().partPerCell);
            d_cellCenteredCB.setSelected(new PerCellCount().cellCentered);
        }

        /**
         * Clears the radio-button group.
         */
        public void unselect() {
            // Used when the loaded clouds disagree on count type; with no button selected, both
            // saveData methods write nothing.
            d_group.clearSelection();
        }

        /**
         * Only the geometry flag is read here; a non-uniform flag counts as volume. The density
         * option is shown only for volume geometry. For example, loading a point cloud that uses
         * density hides the density row, switches the selection to constant, and repacks the
         * window.
         */
        public void updateEnabled(Property<Boolean> tracer,
                                  Property<Boolean> geom3d) {
            boolean vol = geom3d.orElse(true);
            // Acts only when visibility actually changes, so repeated calls do not repack the
            // window.
            if (vol != d_densityRB.isVisible()) {
                d_densityRB.setVisible(vol);
                d_density.setVisible(vol);
                if (!vol && d_densityRB.isSelected()) {
                    d_constantRB.setSelected(true);
                }
                // Packing is deferred to the event queue so the window is resized after the
                // visibility changes have been processed.
                SwingUtilities.invokeLater(() -> SwingUtilities
                        .getWindowAncestor(this).pack());
            }
        }

        /**
         * When all clouds share one count type, that button is selected and its values are read;
         * the filters limit reads to clouds of that type, so the casts inside the accessors hold.
         */
        public void loadData(Collection<? extends PartCloud> objs) {
            Property<Type> tp = Composite.getProp(typeProp, objs);
            if (!tp.isUniform()) {
                unselect();
            } else {
                switch (tp.get()) {
                    case DENSITY: {
                        d_densityRB.setSelected(true);
                        Property<UnitDouble> den =
                                Composite.getProp(densityProp, objs);
                        d_density.setValue(den.orElse(null));
                        break;
                    }
                    case CONSTANT: {
                        d_constantRB.setSelected(true);
                        Property<Integer> cnt =
                                Composite.getProp(constCountProp, objs,
                                                  Type.CONSTANT.getFilter());
                        d_constant.setValue(cnt.orElse(null));
                        break;
                    }
                    case CELL_DENSITY: {
                        d_cellDensityRB.setSelected(true);
                        Property<Integer> cnt =
                                Composite.getProp(perCellProp, objs,
                                                  Type.CELL_DENSITY.getFilter());
                        d_cellDensity.setValue(cnt.orElse(null));

                        Property<Boolean> ccnt =
                                Composite.getProp(cellCenteredProp, objs,
                                                  Type.CELL_DENSITY.getFilter());
                        // Mixed cell-centered values are shown with the third, mixed state.
                        if (!ccnt.isUniform()) {
                            d_cellCenteredCB.setState(2);
                        } else {
                            d_cellCenteredCB.setSelected(ccnt.get());
                        }
                        break;
                    }
                }
            }
            d_loadedObjs = objs;
        }

        /**
         * Single-value variant: loads from one IDropletCount rather than from clouds, clearing the
         * group when the property is non-uniform.
         */
        public void loadData(Property<IDropletCount> dc) {
            if (!dc.isUniform()) {
                unselect();
            } else if (dc.get() instanceof DropDensityCount) {
                d_densityRB.setSelected(true);
                d_density
                        .setValue(((DropDensityCount) dc.get()).d_density);
            } else if (dc.get() instanceof ConstDropletCount) {
                d_constantRB.setSelected(true);
                d_constant
                        .setValue(((ConstDropletCount) dc.get()).getNumDrops(
                                null));
            } else if (dc.get() instanceof PerCellCount) {
                PerCellCount cnt = (PerCellCount) dc.get();
                d_cellDensityRB.setSelected(true);
                d_cellDensity.setValue(cnt.partPerCell);
                d_cellCenteredCB.setSelected(cnt.cellCentered);
            }
        }

        /**
         * The type is set before the values because the value accessors cast the current count to
         * the selected class. For density, clouds with point geometry are filtered out first. If
         * no button is selected, nothing is written.
         */
        public void saveData(Collection<? extends PartCloud> objs) {
            var filtered = theUtil.filter(objs, getSaveFilter());
            if (d_densityRB.isSelected()) {
                Composite.setProperty(typeProp, Type.DENSITY, filtered);
                Property<UnitDouble> den =
                        Property.ofNullable(d_density.getValue());
                Composite.setProp(densityProp, den, filtered);
            } else if (d_constantRB.isSelected()) {
                Composite.setProperty(typeProp, Type.CONSTANT, filtered);
                Property<Integer> count =
                        Property.ofNullable(d_constant.getValue());
                Composite.setProp(constCountProp, count, filtered);
            } else if (d_cellDensityRB.isSelected()) {
                Composite.setProperty(typeProp, Type.CELL_DENSITY, filtered);
                Property<Integer> cnt =
                        Property.ofNullable(d_cellDensity.getValue());
                Composite.setProp(perCellProp, cnt, filtered);
                // The mixed state is passed on as non-uniform rather than as a fixed true or
                // false.
                Property<Boolean> ccnt =
                        d_cellCenteredCB.getState() == 2 ?
                        Property.nonUniform() :
                        Property.of(d_cellCenteredCB.isSelected());
                Composite.setProp(cellCenteredProp, ccnt, filtered);
            }
        }

        /**
         * Density applies only to clouds without point geometry; every other option accepts all
         * clouds.
         */
        public Predicate<PartCloud> getSaveFilter() {
            if (d_densityRB.isSelected()) {
                return cloud -> !(cloud.getGeom().getLocalGeom() instanceof Point);
            }
            return Predicates.alwaysTrue();
        }

        /**
         * @return the IDropletCount based on the selected radio button, or
         * NON_UNIFORM if none is selected.
         */
        public Property<IDropletCount> saveData() {
            // Field values may be null here because the fields allow empty input.
            if (d_densityRB.isSelected()) {
                return Property.of(new DropDensityCount(d_density.getValue()));
            } else if (d_constantRB.isSelected()) {
                return Property
                        .of(new ConstDropletCount(d_constant.getValue()));
            } else if (d_cellDensityRB.isSelected()) {
                return Property.of(new PerCellCount(d_cellDensity.getValue(),
                                                    d_cellCenteredCB
                                                            .isSelected()));
            } else {
                return Property.nonUniform();
            }
        }

        /**
         * After the base checks pass, this warns when the current option would skip some loaded
         * clouds, which happens only when density is chosen for point-geometry clouds. Cancelling
         * the dialog fails validation; in non-verbose mode the check passes silently.
         */
        @Override
        public boolean validateData(boolean verbose, boolean useDefaultValues) {
            if (!super.validateData(verbose, useDefaultValues)) {
                return false;
            }

            if (!d_loadedObjs.stream().allMatch(getSaveFilter())) {
                if (verbose) {
                    String msg = Intl.intl("Some objects in the selection have point-geometry specified. Only\n" +
                                                   "those with non-point geometry will have their droplet count updated.");
                    int result = JOptionPane
                            .showConfirmDialog(SwingUtilities
                                                       .getWindowAncestor(this),
                                               msg,
                                               Intl.intl("Point Geometry"),
                                               JOptionPane.OK_CANCEL_OPTION);
                    if (result != JOptionPane.OK_OPTION) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Maps each IDropletCount implementation class to the radio option that edits it.
         */
        private enum Type {
            DENSITY, CONSTANT, CELL_DENSITY;

            public static Type get(IDropletCount cnt) {
                if (cnt instanceof DropDensityCount) {
                    return Type.DENSITY;
                } else if (cnt instanceof ConstDropletCount) {
                    return Type.CONSTANT;
                } else if (cnt instanceof PerCellCount) {
                    return Type.CELL_DENSITY;
                }
                // Any other implementation, or null, has no matching option.
                return null;
            }

            public boolean isType(IDropletCount cnt) {
                return get(cnt) == this;
            }

            /**
             * Used as a read filter, so only clouds whose current count matches this type are
             * read.
             */
            public Predicate<PartCloud> getFilter() {
                return cloud -> isType(cloud.getInitDrops());
            }
        }

        /**
         * get reports Composite.NOT_SUPPORTED for count types the panel has no option for. set
         * keeps the existing count when the type is unchanged, so its values survive; otherwise it
         * installs a default count of the new type, which the value setters then overwrite.
         */
        private AProp<Type> typeProp = new AProp<>() {
            @Override
            public Object get(PartCloud object) {
                Type t = Type.get(object.getInitDrops());
                return t == null ? Composite.NOT_SUPPORTED : t;
            }

            @Override
            public void set(PartCloud object, Type value) {
                if (value == get(object)) {
                    return;
                }
                IDropletCount cnt;
                switch (value) {
                    case DENSITY:
                        cnt = new DropDensityCount();
                        break;
                    case CONSTANT:
                        cnt = new ConstDropletCount();
                        break;
                    case CELL_DENSITY:
                        cnt = new PerCellCount();
                        break;
                    default:
                        return;
                }
                object.setInitDrops(cnt);
            }
        };
        /**
         * The cast requires a ConstDropletCount, which saveData ensures by setting the type first.
         */
        private AProp<Integer> constCountProp = new AProp<>() {
            @Override
            public Integer get(PartCloud object) {
                return ((ConstDropletCount) object.getInitDrops()).d_dropCount;
            }

            @Override
            public void set(PartCloud object, Integer value) {
                object.setInitDrops(new ConstDropletCount(value));
            }
        };
        /**
         * The cast requires a DropDensityCount; set replaces the whole count with a new one.
         */
        private AProp<UnitDouble> densityProp = new AProp<>() {
            @Override
            public UnitDouble get(PartCloud object) {
                return ((DropDensityCount) object.getInitDrops()).d_density;
            }

            @Override
            public void set(PartCloud object, UnitDouble value) {
                object.setInitDrops(new DropDensityCount(value));
            }
        };
        /**
         * set builds a new PerCellCount that keeps the cloud's current cell-centered flag.
         */
        private AProp<Integer> perCellProp = new AProp<>() {
            @Override
            public Integer get(PartCloud object) {
                return ((PerCellCount) object.getInitDrops()).partPerCell;
            }

            @Override
            public void set(PartCloud object, Integer value) {
                object.setInitDrops(new PerCellCount(value,
                                                     ((PerCellCount) object
                                                             .getInitDrops())
                                                             .cellCentered));
            }
        };
        /**
         * set builds a new PerCellCount that keeps the cloud's current particles-per-cell value.
         */
        private AProp<Boolean> cellCenteredProp = new AProp<>() {
            @Override
            public Boolean get(PartCloud object) {
                return ((PerCellCount) object.getInitDrops()).cellCentered;
            }

            @Override
            public void set(PartCloud object, Boolean value) {
                object.setInitDrops(new PerCellCount(((PerCellCount) object
                        .getInitDrops()).partPerCell, value));
            }
        };
    }

    /**
     * Panel for choosing between one-time and periodic insertion. A card layout shows only the
     * fields of the selected mode, and an empty card when neither is selected.
     */
    public static class InsertionPanel extends guiPanel {
        private final guiRadioButton d_insertOnceBtn;
        private final guiRadioButton d_insertPerBtn;
        private final ValueField<UnitDouble> d_massPerVol;
        private final ValueField<UnitDouble> d_dt;
        private final ValueField<UnitDouble> d_massPerTime;
        private final ButtonGroup d_typeGroup;
        private final ComponentGroup d_dtGroup;
        private final ComponentGroup d_massPerVolGroup;
        private final ComponentGroup d_massPerTimeGroup;
        private final ControlSelPnl d_controlPnl;
        private final ControlSelPnl.INameSource d_nameSrc;
        private final Pair<guiPanel, CardLayout> d_cards;
        /**
         * Card names shared by selPanel.add and the show calls.
         */
        private static final String ONCE_CARD = "ONCE";
        private static final String PERIODIC_CARD = "PERIODIC";
        private static final String NULL_CARD = "NULL";

        /**
         * Default field values come from default-constructed insertion objects; nullAllowed lets
         * fields be left empty when editing several clouds.
         */
        public InsertionPanel(PyroMod mod, ControlSelPnl.INameSource nameSrc,
                              boolean nullAllowed) {
            super(new GridBagLayout());
            d_nameSrc = nameSrc;
            d_insertOnceBtn =
                    new guiRadioButton(Intl.intl("Insert Once"));
            d_insertPerBtn =
                    new guiRadioButton(Intl.intl("Insert Periodically"));
            d_typeGroup = new guiButtonGroup(d_insertOnceBtn, d_insertPerBtn);

            d_massPerVol =
                    ValueFields.udFld(new InsertOnce().massPerVolume,
                                      UnitSystem.getSource(4));
            d_massPerVol.setNullAllowed(nullAllowed);

            d_massPerTime =
                    ValueFields.udFld(new InsertPeriodically().massPerTime,
                                      UnitSystem.getSource(76));
            d_massPerTime.setNullAllowed(nullAllowed);

            d_dt = ValueFields.udFld(new InsertPeriodically().dt,
                                     UnitSystem.getSource(2));
            d_dt.setNullAllowed(nullAllowed);
            // Control selector built from the model's controls; its name source is set again with
            // the clouds on each loadData(Collection).
            d_controlPnl = new ControlSelPnl(mod.getControls());
            d_controlPnl.setNameSrc(d_nameSrc, Collections.emptyList());

            guiLabel dtLabel =
                    new guiLabel(Intl.intl("Insertion Interval") + ":");
            guiLabel massPerVolLabel =
                    new guiLabel(Intl.intl("Mass Per Volume") + ":");
            guiLabel massPerTimeLabel =
                    new guiLabel(Intl.intl("Mass Per Time") + ":");

            // Each group pairs a label with its field so updateEnabled can enable or disable both
            // together.
            d_massPerVolGroup = new ComponentGroup(massPerVolLabel,
                                                   d_massPerVol);
            d_massPerTimeGroup =
                    new ComponentGroup(massPerTimeLabel, d_massPerTime);
            d_dtGroup = new ComponentGroup(dtLabel, d_dt);

            guiPanel onceCard = new guiPanel();
            GridBagHelper gbc = new GridBagHelper(onceCard);
            gbc.addRow(massPerVolLabel, d_massPerVol);
            gbc.finalizeRows();

            guiPanel periodicCard = new guiPanel();
            gbc = new GridBagHelper(periodicCard);
            // The control selector appears only on the periodic card; saving a one-time insertion
            // clears the control.
            d_controlPnl.add(gbc);
            gbc.addRow(dtLabel, d_dt);
            gbc.addRow(massPerTimeLabel, d_massPerTime);
            gbc.finalizeRows();
            CardLayout selCard = new CardLayout();
            guiPanel selPanel = new guiPanel(selCard);
            d_cards = new Pair<>(selPanel, selCard);

            selPanel.add(onceCard, ONCE_CARD);
            selPanel.add(periodicCard, PERIODIC_CARD);
            // Blank card shown by unselect when the clouds mix insertion types.
            selPanel.add(new guiPanel(), NULL_CARD);

            // Builds one listener per card name. It reacts only to SELECTED events, so deselecting
            // the other button does not switch the card, and it repacks the window later because
            // the cards differ in size.
            Function<String, ItemListener> onSelect = c -> evt -> {
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    selCard.show(selPanel, c);
                    SwingUtilities.invokeLater(() -> SwingUtilities
                            .getWindowAncestor(this).pack());
                }
            };
            d_insertOnceBtn.addItemListener(onSelect.apply(ONCE_CARD));
            d_insertPerBtn.addItemListener(onSelect.apply(PERIODIC_CARD));

            gbc = new GridBagHelper(this);
            gbc.addRow(d_insertOnceBtn, d_insertPerBtn);
            gbc.addFilledRow(selPanel);
            gbc.finalizeRows();
            // Periodic is the default; selecting it fires the listener, which shows the periodic
            // card.
            d_insertPerBtn.setSelected(true);
        }

        /**
         * Clears both buttons and shows the blank card; saveData(Collection) then writes nothing.
         */
        public void unselect() {
            d_typeGroup.clearSelection();
            d_cards.v2.show(d_cards.v1, NULL_CARD);
            SwingUtilities.invokeLater(() -> SwingUtilities
                    .getWindowAncestor(this).pack());
        }

        /**
         * A non-uniform tracer flag counts as non-tracer, and non-uniform geometry counts as
         * volume. For example, a tracer disables both mass fields, while a non-tracer point cloud
         * keeps only mass per time enabled.
         */
        public void updateEnabled(Property<Boolean> tracer,
                                  Property<Boolean> geom3d) {
            // Mass per time is disabled when a tracer particle is selected
            d_massPerTimeGroup.setEnabled(!tracer.orElse(false));
            // Only enable per-volume insertion if not a point geometry and not
            // inserting a tracer
            d_massPerVolGroup.setEnabled(!tracer.orElse(false) &&
                                                 geom3d.orElse(true));
        }

        /**
         * Single-value variant; the control is loaded only for periodic insertion, and any other
         * insertion type leaves the panel unchanged.
         */
        public void loadData(IInsertion insertion, ControlBridge control) {
            if (insertion instanceof InsertOnce) {
                InsertOnce once = (InsertOnce) insertion;
                d_insertOnceBtn.setSelected(true);
                d_massPerVol.setValue(once.massPerVolume);
            } else if (insertion instanceof InsertPeriodically) {
                InsertPeriodically per = (InsertPeriodically) insertion;
                d_insertPerBtn.setSelected(true);
                d_dt.setValue(per.dt);
                d_massPerTime.setValue(per.massPerTime);
                d_controlPnl.load(Property.of(control));
            }
        }

        /**
         * @return the newly selected insertion and its control.
         */
        public Pair<IInsertion, ControlBridge> saveData() {
            // Returns null when neither button is selected.
            IInsertion insertion;
            ControlBridge cb;

            if (d_insertOnceBtn.isSelected()) {
                insertion = new InsertOnce(d_massPerVol.getValue());
                cb = null;
            } else if (d_insertPerBtn.isSelected()) {
                insertion = new InsertPeriodically(d_dt.getValue(),
                                                   d_massPerTime.getValue());
                cb = d_controlPnl.save().orElse(null);
            } else {
                assert false;
                return null;
            }
            return new Pair<>(insertion, cb);
        }

        /**
         * The name source is updated with the clouds before anything else, and controls are loaded
         * only when every cloud uses periodic insertion.
         */
        public void loadData(Collection<? extends PartCloud> objs) {
            d_controlPnl.setNameSrc(d_nameSrc, objs);
            Property<Type> tp = Composite.getProp(typeProp, objs);
            if (!tp.isUniform()) {
                unselect();
            } else {
                switch (tp.get()) {
                    case ONCE: {
                        d_insertOnceBtn.setSelected(true);
                        Property<UnitDouble> mpv =
                                Composite.getProp(massPerVolProp, objs);
                        d_massPerVol.setValue(mpv.orElse(null));
                        break;
                    }
                    case PERIODIC: {
                        d_insertPerBtn.setSelected(true);
                        Property<UnitDouble> mpt =
                                Composite.getProp(massPerTimeProp, objs);
                        d_massPerTime.setValue(mpt.orElse(null));
                        Property<UnitDouble> dt =
                                Composite.getProp(dtProp, objs);
                        d_dt.setValue(dt.orElse(null));
                        d_controlPnl.load(Composite.getProp(ctrlProp, objs));
                        break;
                    }
                }
            }
        }

        /**
         * The type is set before the values because the value accessors cast the current insertion
         * to the selected class. One-time insertion also clears the control to null. With neither
         * button selected, nothing is written.
         */
        public void saveData(Collection<? extends PartCloud> objs) {
            if (d_insertOnceBtn.isSelected()) {
                Composite.setProp(typeProp, Property.of(Type.ONCE), objs);
                Composite.setProp(massPerVolProp,
                                  Property.ofNullable(d_massPerVol.getValue()),
                                  objs);
                Composite.setProp(ctrlProp, Property.of(null), objs);
            } else if (d_insertPerBtn.isSelected()) {
                Composite.setProp(typeProp, Property.of(Type.PERIODIC), objs);
                Composite.setProp(massPerTimeProp,
                                  Property.ofNullable(d_massPerTime.getValue()),
                                  objs);
                Composite.setProp(dtProp,
                                  Property.ofNullable(d_dt.getValue()), objs);
                Composite.setProp(ctrlProp, d_controlPnl.save(), objs);
            }
        }

        /**
         * Any insertion that is not periodic, including null, is treated as ONCE.
         */
        private enum Type {
            ONCE, PERIODIC;

            public static Type get(IInsertion ins) {
                if (ins instanceof InsertPeriodically) {
                    return Type.PERIODIC;
                } else {
                    return Type.ONCE;
                }
            }
        }

        /**
         * set keeps the current insertion when the mode is unchanged; otherwise it installs a
         * default-constructed insertion of the new mode, whose values the following setters
         * overwrite.
         */
        private final AProp<Type> typeProp = new AProp<>() {
            @Override
            public Type get(PartCloud object) {
                return Type.get(object.getInsertion());
            }

            @Override
            public void set(PartCloud object, Type value) {
                if (value == get(object)) {
                    return;
                }
                IInsertion ins;
                switch (value) {
                    case ONCE:
                        ins = new InsertOnce();
                        break;
                    case PERIODIC:
                        ins = new InsertPeriodically();
                        break;
                    default:
                        return;
                }
                object.setInsertion(ins);
            }
        };

        /**
         * The cast requires InsertOnce, which holds because saveData sets the type first.
         */
        private final AProp<UnitDouble> massPerVolProp = new AProp<>() {
            @Override
            public UnitDouble get(PartCloud object) {
                return ((InsertOnce) object.getInsertion()).massPerVolume;
            }

            @Override
            public void set(PartCloud object, UnitDouble value) {
                object.setInsertion(new InsertOnce(value));
            }
        };
        /**
         * set keeps the cloud's current interval and replaces only the mass per time.
         */
        private final AProp<UnitDouble> massPerTimeProp = new AProp<>() {
            @Override
            public UnitDouble get(PartCloud object) {
                return ((InsertPeriodically) object.getInsertion()).massPerTime;
            }

            @Override
            public void set(PartCloud object, UnitDouble value) {
                object.setInsertion(new InsertPeriodically(((InsertPeriodically) object
                        .getInsertion()).dt,
                                                           value));
            }
        };
        /**
         * set keeps the cloud's current mass per time and replaces only the interval.
         */
        private final AProp<UnitDouble> dtProp = new AProp<>() {
            @Override
            public UnitDouble get(PartCloud object) {
                return ((InsertPeriodically) object.getInsertion()).dt;
            }

            @Override
            public void set(PartCloud object, UnitDouble value) {
                object.setInsertion(new InsertPeriodically(value,
                                                           ((InsertPeriodically) object
                                                                   .getInsertion())
                                                                   .massPerTime));
            }
        };

        /**
         * Control accessor supplied by ControlSelPnl, read and written together with the
         * selector's load and save.
         */
        private final Composite.IObjectProp<PartCloud, ControlBridge> ctrlProp =
                ControlSelPnl.getControlProp(PartCloud.class);
    }
}
