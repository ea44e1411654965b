package eltabex.domain.hvac;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/** HVAC fan object. */
public class HvacFan extends HvacComponent implements IHvacObject, ISignalSink {
    private static final long serialVersionUID = 5609437954326712322L;
    
    public static final String OPT_FAN_MODEL = "opt_fan_model";
    
    /** Direct flow model. */
    public static final Integer FAN_MODEL_VOLFLOW = 0;
    /** Pressure-drop model. */
    public static final Integer FAN_MODEL_PRESDROP = 1;
    /** Quadratic pressure-loss approximation model. */
    public static final Integer FAN_MODEL_QUADRATIC = 2;
    
    public static final VariantProfile PRESSUREFLOW_PROFILE = new VariantProfile(
            new DefRampProfile(Intl.intl("Custom"), 39, new DefRampProfile.Input[] { DefRampProfile.Input.FLOW }));
    
    private TimeFunction d_tauFunc;
    private Variant d_pressureFlowRamp;
    @Deprecated
    private IInPin d_inPin; // left here for backwards compatibility
    
    /** Major constructor. */
    public HvacFan(String label) {
        super(label);
        setDefaults(this);
        d_tauFunc = TimeFunction.newDefault();
        d_pressureFlowRamp = PRESSUREFLOW_PROFILE.getDefault();
        d_inPin = new OneLogicInPin(this);
    }
    
    // this must be a private method in order to be called by serializable mechanism
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // older saved files may not have this value - set it to a sane default
        stream.defaultReadObject();
        // Instances saved without the pin deserialize it as null, while equals, clone and
        // getInputPin dereference it unconditionally, so it is recreated here after the default
        // fields are read.
        if(d_inPin == null)
            d_inPin = new OneLogicInPin(this);
    }
    
    /** @inheritDoc */
    public boolean equals(Object o) {
        // The pressure-flow ramp is not compared, so two fans differing only in that curve count
        // as equal.
        return o == this || o instanceof HvacFan && super.equals(o)
                && theUtil.equal(((HvacFan) o).d_tauFunc, d_tauFunc)
                && d_inPin.equals(((HvacFan) o).d_inPin);
    }
    
    /** @inheritDoc */
    public Object clone() {
        HvacFan rval = (HvacFan) super.clone();
        rval.d_pressureFlowRamp = d_pressureFlowRamp.clone();
        rval.d_tauFunc = (TimeFunction) d_tauFunc.clone();
        // The pin is cloned against the new fan so its sink is the copy, not this fan.
        rval.d_inPin = (IInPin) d_inPin.clone(rval);
        return rval;
    }
    
    /** @inheritDoc */
    public IInPin getInputPin() {
        return d_inPin;
    }
    
    /** @inheritDoc */
    public void takeDepSnapshot(DepList depList) {
        // Only RAMP_ID is recorded as a dependency.
        addDep(depList, "RAMP_ID");
    }
    
    public static void setDefaults(HvacFan fan) {
        fan.setProp("TYPE_ID", "FAN");
        fan.setProp("TAU_FAN", null);
        // LOSS starts as a one-element list holding a zero, dimensionless loss.
        fan.setProp("LOSS", Arrays.asList(new UnitDouble[] { new UnitDouble(0.0, Unit.ONE) }));
        // The quadratic model is the default for new fans.
        fan.setProp("opt_fan_model", FAN_MODEL_QUADRATIC);
        fan.setProp("MAX_FLOW", new UnitDouble(0.0, SI.METER.pow(3).divide(SI.SECOND)));
        fan.setProp("MAX_PRESSURE", new UnitDouble(0.0, SI.PASCAL));
        fan.setProp("RAMP_ID", null);
        fan.setProp("VOLUME_FLOW", new UnitDouble(0.0, SI.METER.pow(3).divide(SI.SECOND)));
    }
    
    /** Get the pressure vs. flow of this fan. */
    public Variant getPressureFlow() {
        return d_pressureFlowRamp;
    }
    
    /** Set the pressure vs. flow of this fan. */
    public void setPressureFlow(Variant pf) {
        // Setting an equal value returns early, so no change event fires for a no-op.
        if(theUtil.equal(d_pressureFlowRamp, pf))
            return;
        d_pressureFlowRamp = pf;
        changedEvt();
    }
    
    /** Get the time function that defines the fan spin up/spin down. */
    public TimeFunction getTauFunc() {
        return d_tauFunc;
    }
    
    /** Set the time function that defines the fan spin up/spin down. */
    public void setTauFunc(TimeFunction tauFunc) {
        if(theUtil.equal(d_tauFunc, tauFunc))
            return;
        d_tauFunc = tauFunc;
        changedEvt();
    }
}
