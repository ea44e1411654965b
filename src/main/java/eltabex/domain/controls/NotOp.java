/*
 * Models a logic inverter with one logic input and one logic output. Its output latches exactly
 * when the first logic source on its input latches, and it is never collapsed as a wire.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;

/**
 * <code>!x</code>
 */
public class NotOp extends AControl implements ILatchable {

    static final long serialVersionUID = 1L;

    private IInPin d_inPin = new OneLogicInPin(this);
    private IOutPin d_outPin = new LogicOutPin(this);

    protected String getDefaultName() {
        return Intl.intl("invert");
    }

    public boolean latches(ILogicOutPin pin) {
        // The inverted output latches when its input does.
        return Util.inputLatches(d_inPin);
    }

    public List<? extends IOutPin> getOutputPins() {
        return Arrays.asList(new IOutPin[] { d_outPin });
    }

    public IInPin getInputPin() {
        return d_inPin;
    }

    public Object clone() {
        // Pins are cloned against the copy so it owns separate pins instead of sharing this one's.
        NotOp obj = (NotOp) super.clone();
        obj.d_inPin = (IInPin) d_inPin.clone(obj);
        obj.d_outPin = (IOutPin) d_outPin.clone(obj);
        return obj;
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof NotOp)) {
            return false;
        }

        NotOp rhs = (NotOp) obj;
        // Only the inherited state and the input pin are compared; the output pin is ignored.
        return super.equals(obj) && d_inPin.equals(rhs.d_inPin);
    }

    public int hashCode() {
        return super.hashCode() + 5517967 + d_inPin.hashCode();
    }

    public boolean isEquiv(Object obj) {
        return equals(obj);
    }

    public boolean isWire() {
        // An inverter alters its input, so Util.deleteWires never removes it.
        return false;
    }
}
