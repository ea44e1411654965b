/*
 * Models a duct aircoil as an HVAC component whose settings are stored as named properties, plus a
 * time-varying fixed heat rate and a one-logic input pin. The constructor first fills the default
 * properties through setDefaults (FIXEDQ model, zeroed coolant values and efficiency). It then
 * creates the fixed heat rate at zero kJ/s and a pin bound to this coil. setFixedQ fires a change
 * event only for a differing value, and clone and equals handle the pin separately from the
 * superclass.
 */
package eltabex.domain.hvac;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Duct aircoil component.
 */
public class HvacAircoil extends HvacComponent implements IHvacObject,
        ISignalSink
{
    private static final long serialVersionUID = 1L;

    public static final String OPT_AIRCOIL_MODEL = "opt_aircoil_model";

    public static enum Model
    {
        COOLANT,
        FIXEDQ
    }

    private TimeBasedValue<UnitDouble> d_fixedQ;

    @Deprecated
    private IInPin d_inPin;

    public HvacAircoil(String name)
    {
        super(name);
        setDefaults(this);

        // Zero kJ/s with the default time function, so a new coil contributes no heat until a rate
        // is set.
        d_fixedQ =
                new TimeBasedValue<>(new UnitDouble(0d, SI.KILO(SI.JOULE)
                        .divide(SI.SECOND)),TimeFunction.newDefault());

        d_inPin = new OneLogicInPin(this);
    }

    /**
     * Set all defaults for Aircoil.
     * 
     * @param aircoil
     */
    public static void setDefaults(HvacAircoil aircoil)
    {
        aircoil.setProp("TYPE_ID", "AIRCOIL");
        aircoil.setProp("COOLANT_SPECIFIC_HEAT", new UnitDouble(0d, SI.KILO(SI.JOULE)
                .divide((SI.KILOGRAM.multiply(SI.KELVIN)))));
        aircoil.setProp("COOLANT_MASS_FLOW", new UnitDouble(0d, SI.KILOGRAM
                .divide(SI.SECOND)));
        aircoil.setProp("COOLANT_TEMPERATURE", new UnitDouble(0d, SI.CELSIUS));
        aircoil.setProp("EFFICIENCY", new UnitDouble(0, Unit.ONE));
        aircoil.setProp(OPT_AIRCOIL_MODEL, Model.FIXEDQ);
    }

    /**
     * @return d_fixedQ
     */
    public TimeBasedValue<UnitDouble> getFixedQ()
    {
        return d_fixedQ;
    }

    /**
     * @param v the d_fixedQ to set
     */
    public void setFixedQ(TimeBasedValue<UnitDouble> v)
    {
        // theUtil.equal decides sameness, so assigning an equal value fires no change event.
        if (theUtil.equal(d_fixedQ, v))
            return;
        d_fixedQ = v;
        changedEvt();
    }

    /**
     * @see eltabex.domain.IPyroObject#takeDepSnapshot(eltabex.domain.dependencies.DepList)
     */
    public void takeDepSnapshot(DepList list)
    {
    }

    /**
     * @see eltabex.domain.signals.ISignalSink#getInputPin()
     */
    public IInPin getInputPin()
    {
        return d_inPin;
    }

    /**
     * @see eltabex.domain.AObject#clone()
     */
    @Override
    public Object clone()
    {
        HvacAircoil clone = (HvacAircoil)super.clone();
        // Passes the new coil to the pin's clone so that the copy gets a pin tied to itself.
        clone.d_inPin = (IInPin)d_inPin.clone(clone);
        return clone;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equal when this is the same instance, or when the other object is an HvacAircoil that
        // passes the superclass test and has an equal input pin.
        return (o == this)
                || ((o instanceof HvacAircoil) && super.equals(o) && d_inPin
                        .equals(((HvacAircoil)o).d_inPin));
    }
}
