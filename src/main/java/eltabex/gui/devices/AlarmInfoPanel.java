package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;

import eltabex.Intl;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.quantity.IQuantity;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/**
 * Panel for editing {@link AlarmInfo} for a device
 */
public class AlarmInfoPanel extends guiPanel
{
    //---------------------------------------------------------------------------------------------
    //  constants
    //---------------------------------------------------------------------------------------------
    /** Lay out GUI components vertically. */
    public static final int LAYOUT_VERTICAL = 0;

    /** Lay out GUI components horizontally. */
    public static final int LAYOUT_HORIZONTAL = 1;

    //---------------------------------------------------------------------------------------------
    //  members
    //---------------------------------------------------------------------------------------------

    /** Layout of the panel. */
    private final int d_layout;

    /** Does the device have an alarm threshold? */
    private final guiCheckBox d_enableAlarmCB;

    /** The alarm threshold. */
    private ValueField<UnitDouble> d_setpointFld;

    /** Initially activated? */
    private final guiCheckBox d_initStateCB;

    /** Trigger only once? */
    private final guiCheckBox d_latchCB;

    //---------------------------------------------------------------------------------------------
    //  ctor
    //---------------------------------------------------------------------------------------------

    /**
     * Initialize a new panel for the given quantity.
     *
     * @param q Quantity.
     */
    public AlarmInfoPanel(IQuantity q)
    {
        // Defaults to the vertical layout.
        this(q, LAYOUT_VERTICAL);
    }

    /**
     * Initialize a new panel for the given quantity.
     *
     * @param q Quantity.
     * @param layout Panel layout: {@link #LAYOUT_HORIZONTAL} or {@link #LAYOUT_VERTICAL}.
     */
    public AlarmInfoPanel(IQuantity q, int layout)
    {
        // Only the quantity's unit type is kept; the quantity itself is not stored.
        this(q.get().unitType, layout);
    }

    /**
     * Initialize a new panel for the given unit type.
     *
     * @param unitType Unit type.
     */
    public AlarmInfoPanel(int unitType)
    {
        this(unitType, LAYOUT_VERTICAL);
    }

    /**
     * Initialize a new panel for the given unit type.
     *
     * @param unitType Unit type.
     * @param layout Panel layout: {@link #LAYOUT_HORIZONTAL} or {@link #LAYOUT_VERTICAL}.
     */
    public AlarmInfoPanel(int unitType, int layout)
    {
        super(new GridBagLayout());
        this.d_layout = layout;

        // The enable box governs the whole alarm: when it is cleared, save returns null.
        this.d_enableAlarmCB = new guiCheckBox(Intl.intl("Enable Setpoint:"));
        this.d_setpointFld = ValueFields.udFld(UnitSystem.getSource(unitType));
        this.d_initStateCB = new guiCheckBox(Intl.intl("Initially activated"));
        this.d_latchCB = new guiCheckBox(Intl.intl("Trigger only once"));
        // Starts from trip flags 1, which through TripFlags selects the latch box and not the
        // initial-state box by default.
        this.loadTripFlags(1);

        this.addComponents();
    }

    //---------------------------------------------------------------------------------------------
    //  gui methods
    //---------------------------------------------------------------------------------------------

    /**
     * Create panel and add to GUI.
     */
    private void addComponents()
    {
        // The setpoint, initial-state and latch controls follow the enable box's state through
        // LinkStatus.
        LinkStatus.link(this.d_enableAlarmCB, new Component[] { this.d_setpointFld,
                                                                this.d_initStateCB,
                                                                this.d_latchCB });

        GridBagHelper h = new GridBagHelper(this);

        // Any layout value other than LAYOUT_VERTICAL, including unknown values, falls through to
        // the single horizontal row.
        if (this.d_layout==LAYOUT_VERTICAL)
        {
            h.addRow(new Object[] { this.d_enableAlarmCB,
                                    this.d_setpointFld,
                                    0 });
            // The option rows are indented under the enable box; the trailing 0 fills the
            // remaining cell.
            h.addIdentRow(new Object[] { this.d_latchCB,
                                         0 });
            h.addIdentRow(new Object[] { this.d_initStateCB,
                                         0 });
        }
        else
        {
            h.addRow(new Object[] { this.d_enableAlarmCB,
                                    this.d_setpointFld,
                                    this.d_latchCB,
                                    this.d_initStateCB });
        }

        h.finalizeRows();
    }

    //---------------------------------------------------------------------------------------------
    //  interface
    //---------------------------------------------------------------------------------------------

    /**
     * Set the current quantity.
     *
     * @param q Quantity.
     */
    public void setCurrentMsr(IQuantity q)
    {
        this.reinitSetpoint(q.get().unitType);
    }


    /**
     * Set the current unit type.
     *
     * @param unitType Unit type.
     */
    public void setCurrentUnitType(int unitType)
    {
        this.reinitSetpoint(unitType);
    }

    /**
     * Reinitialize the unit source for the setpoint field.
     *
     * @param unitType Unit type.
     */
    private void reinitSetpoint(int unitType)
    {
        IUnitSrc unitSrc = UnitSystem.getSource(unitType);
        ValueFields.setUnitSource(this.d_setpointFld, unitSrc);
        // The setpoint field's unit source has changed, so the whole grid is removed, rebuilt and
        // revalidated to pick up the new field size.
        this.removeAll();
        this.addComponents();
        this.invalidate();
        this.validate();
    }

    /**
     * Load.
     *
     * @param q Current quantity.
     * @param dev Device data. Can be NULL.
     */
    public void load(IQuantity q, AlarmInfo dev)
    {
        this.load(q.get().unitType, dev);
    }

    /**
     * Load.
     *
     * @param unitType Unit type.
     * @param dev Device data. Can be NULL.
     */
    public void load(int unitType, AlarmInfo dev)
    {
        // A null AlarmInfo disables the alarm and leaves the other controls at their previous
        // values.
        this.d_enableAlarmCB.setSelected(dev!=null);

        if (dev!=null)
        {
            // The unit source is switched before the value is set so the setpoint is shown in the
            // quantity's units.
            this.reinitSetpoint(unitType);
            this.d_setpointFld.setValue(dev.setpoint);
            this.d_initStateCB.setSelected(TripFlags.initiallyOn(dev.tripFlags));
            this.d_latchCB.setSelected(TripFlags.latch(dev.tripFlags));
        }
    }

    /**
     * Save data from the panel.
     *
     * @return Data, or NULL.
     */
    public AlarmInfo save()
    {
        // If no alarm, return NULL.
        if (!this.d_enableAlarmCB.isSelected())
            return null;

        // We have an alarm
        int tf = 0;
        // The bits here must match TripFlags: 2 is read back by initiallyOn and 1 by latch, so
        // load and save round-trip. For example, both boxes checked gives tf = 3.
        if (this.d_initStateCB.isSelected())
            tf |= 2;

        if (this.d_latchCB.isSelected())
            tf |= 1;

        // The setpoint is stored in whatever unit the field currently holds.
        return new AlarmInfo((UnitDouble)this.d_setpointFld.getValue(), tf);
    }

    //---------------------------------------------------------------------------------------------
    //  impl methods
    //---------------------------------------------------------------------------------------------

    /**
     * Load trip flag data into the GUI.
     *
     * @param trip Trip flags.
     */
    private void loadTripFlags(int trip)
    {
        this.d_initStateCB.setSelected(TripFlags.initiallyOn(trip));
        this.d_latchCB.setSelected(TripFlags.latch(trip));
    }
}
