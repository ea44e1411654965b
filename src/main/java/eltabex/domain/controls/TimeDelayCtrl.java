/*
 * Models a delay control holding a time delay, one logic input and one logic output. Its output
 * latches when its input's logic source does, and a delay of zero seconds makes it a plain wire.
 * Changing the delay through the setter fires the change event; the constructor does not.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;

import thunderheadeng.units.UnitDouble;

/**
 * A time delay control.
 */
public class TimeDelayCtrl extends AControl implements ILatchable {

    static final long serialVersionUID = 1L;

    private UnitDouble d_timeDelay;
    private IInPin d_inPin;
    private IOutPin d_outPin;

    /**
     * Constructs a time delay control.
     *
     * @param timeDelay the time delay
     */
    public TimeDelayCtrl(UnitDouble timeDelay) {
        d_timeDelay = timeDelay;
        d_inPin = new OneLogicInPin(this);
        d_outPin = new LogicOutPin(this);
    }

    protected String getDefaultName() {
        return Intl.intl("tdelay");
    }

    public boolean latches(ILogicOutPin pin) {
        // The delayed output follows the input, so it latches when the input does.
        return Util.inputLatches(d_inPin);
    }

    public Object clone() {
        TimeDelayCtrl ctrl = (TimeDelayCtrl) super.clone();
        // Pins are cloned against the copy so it owns its own pins.
        ctrl.d_inPin = (IInPin) d_inPin.clone(ctrl);
        ctrl.d_outPin = (IOutPin) d_outPin.clone(ctrl);
        return ctrl;
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof TimeDelayCtrl)) {
            return false;
        }

        TimeDelayCtrl rhs = (TimeDelayCtrl) obj;
        // Equality requires delays that are equal by UnitDouble.equals, plus equal input pins.
        return super.equals(obj) &&
               d_timeDelay.equals(rhs.d_timeDelay) &&
               d_inPin.equals(rhs.d_inPin);
    }

    public int hashCode() {
        return super.hashCode() + 141726698 + d_inPin.hashCode() +
               d_timeDelay.hashCode();
    }

    public boolean isEquiv(Object obj) {
        return equals(obj);
    }

    public boolean isWire() {
        // The delay is converted to seconds before the exact test, so 0 minutes gives 0.0 and
        // counts as a wire while 0.5 s does not.
        return d_timeDelay.getValue(SI.SECOND) == 0.0d;
    }

    public IInPin getInputPin() {
        return d_inPin;
    }

    public List<? extends IOutPin> getOutputPins() {
        return Arrays.asList(new IOutPin[] { d_outPin });
    }

    /**
     * Sets the time delay.
     *
     * @param timeDelay the time delay
     */
    public void setTimeDelay(UnitDouble timeDelay) {
        d_timeDelay = timeDelay;
        // Fires the change event after storing the delay so listeners read the new value.
        changedEvt();
    }

    /**
     * Gets the time delay.
     *
     * @return the time delay
     */
    public UnitDouble getTimeDelay() {
        return d_timeDelay;
    }
}
