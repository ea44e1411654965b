/*
 * Builds the editor for solid-phase point devices. A quantity combo box picks what the device
 * measures, and a card panel beneath it shows extra inputs for the few quantities that need them.
 * The outer editor hands create, load, save and the data panel itself to an inner data panel, and
 * reads that panel's combo selection for alarms, custom types and validation. The data panel maps
 * the selected quantity to a measurer subclass on create, restores fields and narrows the quantity
 * choices on load, and writes field values back on save. Three small panels hold the gauge heat
 * flux, pressure coefficient and surface-depth inputs.
 */
package eltabex.gui.devices;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.AttachedPointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Sets;

/**
 * Editor for solid-phase device.
 */
public class SolidPointDeviceEditor extends ADevcEditor<SolidPointMeasurer> {
    /** The data fields editor component. */
    private final SolidPointDeviceDataPanel d_dataPanel;

    /**
     * Creates a new <code>SolidPointDeviceEditor</code>.
     * 
     * @param domain domain
     * @param mode create vs. edit
     */
    public SolidPointDeviceEditor(final PyroMod domain, final Mode mode) {
        // Every other override reads this panel's combo box, so it is built here before any of
        // them can run.
        d_dataPanel = new SolidPointDeviceDataPanel(domain, mode);
    }

    @Override
    public String getDesc() {
        return Intl.intl("Solid-phase Device");
    }

    @Override
    public String getDefName() {
        return Intl.intl("SOLID");
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new AttachedPointGeomEditor();
    }

    @Override
    public AlarmInfoPanel createAlarmPanel() {
        // The alarm panel starts from the quantity selected now, and the listener below keeps it
        // in step with each later change of quantity.
        final AlarmInfoPanel alarmPanel = new AlarmInfoPanel((IQuantity<?>) d_dataPanel.d_measCombo.getSelectedItem());

        d_dataPanel.d_measCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                alarmPanel.setCurrentMsr((IQuantity<?>) d_dataPanel.d_measCombo.getSelectedItem());
            }
        });

        return alarmPanel;
    }

    @Override
    public Collection<String> getCustomTypes() {
        final HashSet<String> custTypes = new HashSet<>();
        // The types come from the combo's current selection rather than from a stored device, so
        // they follow an unsaved quantity change; the set removes duplicates.
        SolidPointMeasurer.getCustomFDSTypes((IQuantity<?>) d_dataPanel.d_measCombo.getSelectedItem(), custTypes);
        return custTypes;
    }

    @Override
    public Set<String> getFDSPreviewTypes() {
        // The preview is limited to the PROP and DEVC record types.
        return Sets.fromArrayHS(new String[] {"PROP", "DEVC"});
    }

    @Override
    public SolidPointMeasurer create() {
        return d_dataPanel.create();
    }

    @Override
    public void load(final SolidPointMeasurer msrDevc) {
        d_dataPanel.load(msrDevc);
    }

    @Override
    public void save(final SolidPointMeasurer msrDevc) {
        d_dataPanel.save(msrDevc);
    }

    @Override
    public guiPanel getDataPanel() {
        return d_dataPanel;
    }

    @Override
    public boolean validateData(final Component c, final SolidPointMeasurer msrDevc, final boolean strictErrorChecking, final boolean checkQuantNum) {
        // Validation checks the device together with the quantity currently selected in the combo,
        // not the quantity stored on the device.
        return MsrDeviceEditorUtil.validateData(c, msrDevc, (IQuantity<?>) d_dataPanel.d_measCombo.getSelectedItem(), strictErrorChecking, checkQuantNum);
    }

    /// Data panel
    /** Panel for editing data common to solid point devices. */
    public class SolidPointDeviceDataPanel extends guiPanel {
        /** The specified <code>Mode</code> at this editor's creation. */
        private final Mode d_mode;
        /** This editor's <code>DeviceManager</code>. */
        private final DeviceManager d_mgr;
        /** The combo box containing all available measurements. */
        private final QuantityComboBox d_measCombo;
        /** Panel to hold elements of GAUGE_HEAT_FLUX */
        private final GuageHeatFluxProps d_heatFluxPanel;
        /** Panel to hold elements of PRESSURE_COEFFICIENT */
        private final PressureCoeffProps d_pressCoeffPanel;
        /** Panel to hold the surface depth of INSIDE_WALL_TEMPERATURE and MATL_SOLID_DENSITY */
        private final DepthProps d_surfDepthPanel;

        /**
         * Holds one card per extra-input panel; only one card is visible at a time, and the whole
         * panel is hidden when the quantity needs no extra input.
         */
        private guiPanel d_cardPanel;
        private CardLayout d_cardLayout;
        /**
         * Card key shared by the two quantities that only need a surface depth; the other cards
         * are keyed by quantity descriptions.
         */
        private static final String SURFACE_DEPTH = "SURFACE_DEPTH";

        /**
         * Create a new <code>SolidPointDeviceDataPanel</code>.
         * 
         * @param domain the domain
         * @param mode create vs. edit
         */
        public SolidPointDeviceDataPanel(final PyroMod domain, final Mode mode) {
            d_mgr = domain.getDevices();
            d_mode = mode;
            setLayout(new GridBagLayout());

            // measurement
            d_measCombo = new QuantityComboBox(SolidPointMeasurer.getOutputType(), SolidPointMeasurer.getQuantityType());
            // Pins the minimum size to the preferred size so the grid bag layout cannot shrink the
            // combo.
            d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());

            d_cardLayout = new CardLayout();
            d_cardPanel = new guiPanel(d_cardLayout);
            d_heatFluxPanel = new GuageHeatFluxProps();
            d_pressCoeffPanel = new PressureCoeffProps();
            d_surfDepthPanel = new DepthProps(new UnitDouble(0, SI.METER));
            // The card names are the descriptions of freshly created quantities, because
            // updateCardSelect shows a card by the selected quantity's description; the two must
            // match or the card is not found.
            d_cardPanel.add(d_heatFluxPanel, Quantity.GAUGE_HEAT_FLUX.create().getDescription());
            d_cardPanel.add(d_pressCoeffPanel, Quantity.PRESSURE_COEFFICIENT.create().getDescription());
            d_cardPanel.add(d_surfDepthPanel, SURFACE_DEPTH);

            // Each change of selection swaps the card, so the extra inputs always belong to the
            // chosen quantity.
            d_measCombo.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    updateCardSelect();
                }
            });

            GridBagHelper bld = new GridBagHelper(this);
            bld.addRow(Intl.intl("Quantity:"), d_measCombo, 0);
            bld.addRow(d_cardPanel, 0, 1.0);
            bld.finalizeRows();
            // Starts hidden; the call below reveals it only if the initial selection needs extra
            // inputs.
            d_cardPanel.setVisible(false);
            updateCardSelect();
        }

        /**
         * Picks the card from the selected quantity. GAUGE_HEAT_FLUX and PRESSURE_COEFFICIENT each
         * show their own card by description, while INSIDE_WALL_TEMPERATURE and MATL_SOLID_DENSITY
         * share the depth card; for example, choosing MATL_SOLID_DENSITY shows the surface depth
         * field. Any other quantity hides the card panel.
         */
        private void updateCardSelect() {
            // Expects the combo to have a selection; a null selection would throw on the get()
            // calls below.
            IQuantity<?> currentSelection = (IQuantity<?>) d_measCombo.getSelectedItem();
            if (currentSelection.get().equals(Quantity.GAUGE_HEAT_FLUX) || currentSelection.get().equals(Quantity.PRESSURE_COEFFICIENT)) {
                d_cardLayout.show(d_cardPanel, currentSelection.getDescription());
                d_cardPanel.setVisible(true);
            } else if (currentSelection.get().equals(Quantity.INSIDE_WALL_TEMPERATURE) || currentSelection.get().equals(Quantity.MATL_SOLID_DENSITY)) {
                d_cardLayout.show(d_cardPanel, SURFACE_DEPTH);
                d_cardPanel.setVisible(true);
            } else {
                d_cardPanel.setVisible(false);
            }

            // Repacks so the enclosing window resizes when the card panel appears, disappears or
            // changes card.
            PyroGuiUtil.pack(this);
        }

        /**
         * Load the specified <code>SolidPointMeasurer</code> into this <code>SolidPointDeviceDataPanel</code>.
         * 
         * @param msr the measure device
         */
        public void load(final SolidPointMeasurer msr) {
            // In create mode, the branches below leave the combo enabled for the three fixed
            // subclasses; in edit mode, the quantity is locked or its choices are narrowed, so an
            // edited device can only take quantities its own class handles.
            final boolean isCreateMode = d_mode == Mode.CREATE;
            Predicate<Quantity> typeFilter = d_measCombo.getFilter();
            // Gauge heat flux, pressure coefficient and inner temperature devices each fix one
            // quantity, so in edit mode the combo is disabled and only their extra fields can
            // change.
            if (msr instanceof GaugeHeatFluxMeasurer) {
                d_heatFluxPanel.setTemp(((GaugeHeatFluxMeasurer) msr).getGaugeTemperature());
                d_heatFluxPanel.setEmiss(((GaugeHeatFluxMeasurer) msr).getGaugeEmissivity());
                d_measCombo.setEnabled(isCreateMode);
            } else if (msr instanceof PressureCoeffMeasurer) {
                d_pressCoeffPanel.setVel(((PressureCoeffMeasurer) msr).getCharacteristicVel());
                d_measCombo.setEnabled(isCreateMode);
            } else if (msr instanceof InnerTempMeasurer) {
                d_surfDepthPanel.setDepth(((InnerTempMeasurer) msr).getDepth());
                d_measCombo.setEnabled(isCreateMode);
            } else if (msr instanceof SolidDensityMeasurer) {
                d_surfDepthPanel.setDepth(((SolidDensityMeasurer) msr).getDepth());
                if (d_mode == Mode.EDIT) {
                    typeFilter = typeFilter.and(SolidDensityMeasurer.getQuantityFilter());
                }
            } else {
                // A plain SolidPointMeasurer being edited must not become one of the subclasses.
                // The filter therefore rejects the three special quantities and every quantity
                // SolidDensityMeasurer accepts; for example, GAUGE_HEAT_FLUX disappears from the
                // list while other plain quantities remain selectable.
                if (d_mode == Mode.EDIT) {
                    Set<Quantity> exclQuant = EnumSet.of(Quantity.GAUGE_HEAT_FLUX, Quantity.PRESSURE_COEFFICIENT, Quantity.INSIDE_WALL_TEMPERATURE);
                    typeFilter = typeFilter.and(Filters.reject(exclQuant)).and(SolidDensityMeasurer.getQuantityFilter().negate());
                    d_measCombo.setEnabled(true);
                }
            }
            // The device's own quantity is selected first and the narrowed filter is applied
            // afterwards.
            d_measCombo.setSelectedItem(msr.getQuantity());
            d_measCombo.setFilter(typeFilter);
            // Brings the visible card and the window size in line with the loaded quantity and
            // filter.
            updateCardSelect();
        }

        /**
         * Create a new <code>SolidPointMeasurer</code> based on the info entered in this <code>SolidPointDeviceDataPanel</code>
         * 
         * @return the measurement device
         */
        public SolidPointMeasurer create() {
            // Maps the selection to a subclass. Each new device gets an empty name and a new
            // AttachedPointLoc, and the extra fields are read from the matching card panel.
            IQuantity<?> selItem = (IQuantity<?>) d_measCombo.getSelectedItem();

            if (selItem.get().equals(Quantity.GAUGE_HEAT_FLUX)) {
                return new GaugeHeatFluxMeasurer("", d_heatFluxPanel.getTemp(), d_heatFluxPanel.getEmiss(), new AttachedPointLoc());
            } else if (selItem.get().equals(Quantity.PRESSURE_COEFFICIENT)) {
                return new PressureCoeffMeasurer("", d_pressCoeffPanel.getVel(), new AttachedPointLoc());
            } else if (selItem.get().equals(Quantity.INSIDE_WALL_TEMPERATURE)) {
                return new InnerTempMeasurer("", d_surfDepthPanel.getDepth(), new AttachedPointLoc());
            } else if (selItem.get().equals(Quantity.MATL_SOLID_DENSITY)) {
                // The MATL_SOLID_DENSITY selection is cast to ObjectQuantity, so combo items for
                // that quantity must be ObjectQuantity instances.
                return new SolidDensityMeasurer("", (ObjectQuantity<?>) selItem, d_surfDepthPanel.getDepth(), new AttachedPointLoc());
            }
            // Fallback for every quantity that needs no extra input.
            return new SolidPointMeasurer("", (IQuantity<?>) d_measCombo.getSelectedItem(), new AttachedPointLoc());
        }

        /**
         * Save current <code>SolidPointMeasurer</code> based on the info currently entered in this <code>SolidPointDeviceDataPanel</code>
         * 
         * @param msr the measurement device
         */
        public void save(final SolidPointMeasurer msr) {
            // The first three subclasses keep their quantity, matching the locked combo in edit
            // mode, and only their extra fields are written; solid density and plain devices also
            // take the selected quantity.
            if (msr instanceof GaugeHeatFluxMeasurer) {
                ((GaugeHeatFluxMeasurer) msr).setGaugeTemperature(d_heatFluxPanel.getTemp());
                ((GaugeHeatFluxMeasurer) msr).setGaugeEmissivity(d_heatFluxPanel.getEmiss());
            } else if (msr instanceof PressureCoeffMeasurer) {
                ((PressureCoeffMeasurer) msr).setCharacteristicVel(d_pressCoeffPanel.getVel());
            } else if (msr instanceof InnerTempMeasurer) {
                ((InnerTempMeasurer) msr).setDepth(d_surfDepthPanel.getDepth());
            } else if (msr instanceof SolidDensityMeasurer) {
                // The quantity and unit are updated before the depth is written.
                final SolidDensityMeasurer sdb = (SolidDensityMeasurer) msr;
                updateMsr(sdb);
                sdb.setDepth(d_surfDepthPanel.getDepth());
            } else {
                updateMsr(msr);
            }
        }

        /** Updates the quantity of <code>msr</code> and its unit from the unit system */
        private void updateMsr(AMeasuringDevc msr) {
            IQuantity<?> quant = (IQuantity<?>) d_measCombo.getSelectedItem();
            // The unit is looked up from the application's current unit system by the quantity's
            // unit type, so a saved device carries the unit that system assigns.
            msr.setQuantity(quant, EltaBex.getApp().getUnitSystem().getUnit(quant.get().unitType));
        }
    }

    /**
     * Inner panel for surface depth properties
     */
    public static class DepthProps extends guiPanel {
        /** Depth field */
        private ValueField<UnitDouble> d_depth;
        /** Current unit system. */
        private final UnitSystem d_currentUS;

        /**
         * The field starts at the value passed in; the data panel passes zero metres.
         */
        public DepthProps(final UnitDouble depth) {
            d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
            setLayout(new GridBagLayout());

            guiLabel tempLbl = new guiLabel(Intl.intl("Surface Depth") + ":");
            d_depth = ValueFields.udFld(depth, UnitSystem.getSource(0));
            GridBagUtil.add(this, tempLbl, 0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_depth, 1, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);
        }

        public UnitDouble getDepth() {
            // Returns whatever the field holds, in the unit it carries, for create and save to
            // store on the device.
            return d_depth.getValue();
        }

        public void setDepth(final UnitDouble depth) {
            d_depth.setValue(depth);
        }
    }

    /**
     * Inner panel for PRESSURE COEFFICIENT properties
     */
    public static class PressureCoeffProps extends guiPanel {
        /** Velocity field */
        private ValueField<UnitDouble> d_vel;
        /** Current unit system. */
        private final UnitSystem d_currentUS;

        public PressureCoeffProps() {
            d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
            guiLabel tempLbl = new guiLabel(Intl.intl("Characteristic Velocity") + ":");
            // A throwaway measurer with a null location is built only to read the default
            // characteristic velocity, so the field starts at the same default a new device would
            // have.
            PressureCoeffMeasurer tempMsr = new PressureCoeffMeasurer("", null);
            d_vel = ValueFields.udFld(tempMsr.getCharacteristicVel(), UnitSystem.getSource(8));
            setLayout(new GridBagLayout());
            GridBagUtil.add(this, tempLbl, 0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_vel, 1, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);
        }

        /**
         * Read by both create and save, so the value goes straight into new and edited pressure
         * coefficient devices.
         */
        public UnitDouble getVel() {
            return d_vel.getValue();
        }

        public void setVel(final UnitDouble vel) {
            d_vel.setValue(vel);
        }

    }

    /**
     * Default inner panel for GUAGE HEAT FLUX properties
     */
    public static class GuageHeatFluxProps extends guiPanel {
        /** Temperature field */
        private ValueField<UnitDouble> d_temp;
        /** Emissivity field */
        private ValueField<Double> d_emiss;
        /** Current unit system. */
        private final UnitSystem d_currentUS;

        public GuageHeatFluxProps() {
            d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();

            guiLabel tempLbl = new guiLabel(Intl.intl("Gauge Temperature") + ":");
            // The temperature field starts with no value.
            d_temp = ValueFields.udFld(UnitSystem.getSource(1));
            // Null must be allowed because an empty field is the default state, and getTemp then
            // passes null on to the device.
            d_temp.setNullAllowed(true);
            ValueFields.getFormat(d_temp).alias(null, new String[] {"TMPA"}); // an empty value is shown as TMPA
            // Clears the field so a new gauge starts without an explicit temperature.
            d_temp.setValue(null);

            guiLabel EmissLbl = new guiLabel(Intl.intl("Gauge Emissivity") + ":");
            // Emissivity defaults to 0.9 and is limited by DoubleVR.between to the range 0.0 to
            // 1.0.
            d_emiss = ValueFields.doubleFld(Double.valueOf(0.9), DoubleVR.between(0.0, 1.0, false, true));

            setLayout(new GridBagLayout());
            GridBagUtil.add(this, tempLbl, 0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_temp, 1, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, EmissLbl, 0, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_emiss, 1, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);
        }

        public UnitDouble getTemp() {
            // Returns null when the field is empty, and create and save pass that null to the
            // gauge device as is.
            return d_temp.getValue();
        }

        public void setTemp(final UnitDouble temp) {
            d_temp.setValue(temp);
        }

        public Double getEmiss() {
            return d_emiss.getValue();
        }

        /**
         * Called from load to show a stored device's emissivity in place of the 0.9 default.
         */
        public void setEmiss(final Double emiss) {
            d_emiss.setValue(emiss);
        }
    }
}
