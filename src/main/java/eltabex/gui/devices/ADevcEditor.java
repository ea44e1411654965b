package eltabex.gui.devices;

import java.util.Arrays;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.gui.controls.ControlSelPnl;

/**
 * Abstract implementation for several of the methods in {@link IDevcEditor}
 *
 * @param <T> Device type.
 */
public abstract class ADevcEditor<T extends IDevice> implements IDevcEditor<T>
{
    //---------------------------------------------------------------------------------------------
    //  Querying
    //---------------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public AlarmInfoPanel createAlarmPanel()
    {
        // A fresh device is built from the editor's current state only to inspect its type and
        // measurements; it is never returned or stored.
        IDevice dev = this.create();
        if (dev instanceof IMeasurer)
        {
            IMeasurer d = (IMeasurer)dev;
            // An alarm panel is offered only for single-measurement measurers, since the panel is
            // bound to exactly one quantity's unit type.
            if (d.getNumMeasurements()==1)
            {
                IQuantity q = d.getQuantity(0);
                return new AlarmInfoPanel(q, AlarmInfoPanel.LAYOUT_VERTICAL);
            }
        }
        // Null means the device gets no alarm panel.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public TripFlagsPanel createTripPanel()
    {
        return new TripFlagsPanel();
    }

    /** {@inheritDoc} */
    @Override
    public ControlSelPnl createCtrlInputPanel(PyroMod mod, NamePnl npnl)
    {
        // If the device can accept a control signal then we create a control selection panel,
        // otherwise we return null.
        IDevice dev = this.create();
        if (dev instanceof ISignalSink)
        {
            ISignalSink s = (ISignalSink)dev;
            // Only a single logic input pin can be driven by one selected control.
            if (s.getInputPin() instanceof OneLogicInPin)
            {
                String filterLbl = null;
                String filterTip = null;
                // Freezable devices relabel the control filter as a freeze option; otherwise both
                // strings stay null.
                if (dev instanceof IFreezable)
                {
                    filterLbl = Intl.intl("Freeze Output:");
                    filterTip = Intl.intl("Freezes the output of the device when a control activates.");
                }
                ControlSelPnl pnl = new ControlSelPnl(mod.getControls(), filterLbl, filterTip);

                // By default, source name on the control name field from the name field provided
                //  by this device editor
                if (npnl!=null)
                {
                    // The typed name is copied onto the throwaway device so the control panel can
                    // derive its default control name from it.
                    String save = npnl.save();
                    dev.setName(save);
                    pnl.setNameSrc(npnl.getNameField(), Arrays.asList(dev));
                }
                return pnl;
            }
        }
        return null;
    }
}
