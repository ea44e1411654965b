/*
 * Models a latching control with one logic input and one logic output, and reports every output
 * pin as latching. It counts as a mere wire when its sole input already comes from something that
 * holds its value, judged by the kind of source feeding it.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;

/**
 * A latching controller.
 */
public class LatchCtrl extends AControl implements ILatchable {

    static final long serialVersionUID = 1L;

    private IInPin d_inPin = new OneLogicInPin(this);
    private LogicOutPin d_outPin = new LogicOutPin(this);

    protected String getDefaultName() {
        return Intl.intl("latch");
    }

    public boolean latches(ILogicOutPin pin) {
        // Returns true for any pin, without looking at the input.
        return true;
    }

    public boolean isWire() {
        // Only a single connection is inspected; zero or several inputs make the latch a real
        // control.
        if(getInputPin().getConnections().size() == 1) {
            ISignalSource source = (ISignalSource)
                getInputPin().
                    getConnectedSources().
                    iterator().next();
            if(source instanceof Timer)
                return true;
            else if(source instanceof CustomCtrl) {
                CustomCtrl ctrl = (CustomCtrl) source;
                // A custom control counts only with exactly one trip value and an input fed by
                // exactly one connection, which must be a Clock.
                if(ctrl.getTripValues().size() == 1 &&
                   ctrl.getInputPin().getConnections().size() == 1 &&
                   ctrl.getInputPin().getConnections().iterator().next()
                           instanceof Clock)
                    return true;
            } else if(source instanceof LatchCtrl)
                return true;
        }
        return false;
    }

    public Object clone() {
        // Pins are cloned against the copy so it owns its own pins rather than this control's.
        LatchCtrl obj = (LatchCtrl) super.clone();
        obj.d_inPin = (IInPin) d_inPin.clone(obj);
        obj.d_outPin = (LogicOutPin) d_outPin.clone(obj);
        return obj;
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof LatchCtrl)) {
            return false;
        }

        LatchCtrl rhs = (LatchCtrl) obj;
        // Equality looks at the inherited state and the input pin only.
        return super.equals(obj) && d_inPin.equals(rhs.d_inPin);
    }

    public int hashCode() {
        return super.hashCode() + 210174 + d_inPin.hashCode();
    }

    public boolean isEquiv(Object obj) {
        return equals(obj);
    }

    public IInPin getInputPin() {
        return d_inPin;
    }

    public List<? extends IOutPin> getOutputPins() {
        return Arrays.asList(new LogicOutPin[] { d_outPin });
    }
}
