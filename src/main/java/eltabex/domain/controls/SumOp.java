/*
 * Adds logic inputs into one integer output pin. Equality and hashing cover the inherited state
 * and the input pin, and the sum is never treated as a wire.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.IntOutPin;
import eltabex.domain.signals.MultiLogicInPin;

/**
 * Adds together zero or more logic inputs.
 */
public class SumOp extends AControl {

    static final long serialVersionUID = 1L;

    private IInPin d_inPin = new MultiLogicInPin(this, Integer.MAX_VALUE);
    private IOutPin d_outPin = new IntOutPin(this);

    protected String getDefaultName() {
        return Intl.intl("sum");
    }

    public Object clone() {
        SumOp obj = (SumOp) super.clone();
        // Pins are cloned against the copy so the copy and this sum do not share pins.
        obj.d_inPin = (IInPin) d_inPin.clone(obj);
        obj.d_outPin = (IOutPin) d_outPin.clone(obj);
        return obj;
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof SumOp)) {
            return false;
        }

        SumOp rhs = (SumOp) obj;
        return super.equals(obj) && d_inPin.equals(rhs.d_inPin);
    }

    public int hashCode() {
        return super.hashCode() + 19412815 + d_inPin.hashCode();
    }

    public boolean isEquiv(Object obj) {
        return equals(obj);
    }

    public List<? extends IOutPin> getOutputPins() {
        return Arrays.asList(new IOutPin[] { d_outPin });
    }

    public IInPin getInputPin() {
        return d_inPin;
    }

    public boolean isWire() {
        // Even with a single input, the output changes from logic to integer, so the sum is never
        // bypassed as a wire.
        return false;
    }
}
