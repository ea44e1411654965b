/*
 * Models a deadband controller: one input pin carrying a single double value, one logic output
 * pin, a trip direction, and lower and upper bounds held as unit-tagged doubles. The anonymous
 * input pin keeps the bounds in step with the unit of whatever feeds it and raises the control's
 * change event after each update. Cloning, equality and hashing cover the trip direction, both
 * bounds and the input pin.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.signals.AOneDoubleInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;

import thunderheadeng.units.UnitDouble;

/**
 * A deadband controller.
 */
public class DeadbandCtrl extends AControl {

    static final long serialVersionUID = 1L;

    /**
     * Values for the trip direction; the constructor stores any int without checking it against
     * these two.
     */
    public static final int TRIP_LOWER = 0;
    public static final int TRIP_UPPER = 1;

    private IInPin d_inPin;
    private IOutPin d_outPin;
    private int d_tripDir;
    private UnitDouble d_lowerBound;
    private UnitDouble d_upperBound;

    public DeadbandCtrl() {
        // Defaults to a lower trip direction with both bounds left null.
        this(TRIP_LOWER, null, null);
    }

    /**
     * Constructs a deadband controller.
     *
     * @param tripDir the trip direction
     * @param lower the lower limit
     * @param upper the upper limit
     */
    public DeadbandCtrl(int tripDir, UnitDouble lower, UnitDouble upper) {
        d_tripDir = tripDir;
        d_lowerBound = lower;
        d_upperBound = upper;
        d_inPin = new AOneDoubleInPin(this) {

            static final long serialVersionUID = -8988340789408151109L;

            @Override
            public void updateInputUnit(Unit unit) {
                // Rebuilds both bounds through reinterpret against the new unit, then fires the
                // owner's change event so listeners see the new bounds.
                d_lowerBound = d_lowerBound.reinterpret(unit);
                d_upperBound = d_upperBound.reinterpret(unit);
                DeadbandCtrl.this.changedEvt();
            }

            @Override
            protected void changeInputUnit(Unit unit) {
                // Unlike updateInputUnit, this keeps each bound's bare number and just attaches
                // the new unit, so a lower bound of 5 stays 5 in the new unit.
                d_lowerBound = new UnitDouble(d_lowerBound.getValueNoUnit(), unit);
                d_upperBound = new UnitDouble(d_upperBound.getValueNoUnit(), unit);
                DeadbandCtrl.this.changedEvt();
            }
        };
        d_outPin = new LogicOutPin(this);
    }

    protected String getDefaultName() {
        return Intl.intl("deadband");
    }

    public Object clone() {
        DeadbandCtrl ctrl = (DeadbandCtrl) super.clone();
        // super.clone copies fields shallowly, so each pin is cloned against the copy; otherwise
        // the copy would share pins owned by this control.
        ctrl.d_inPin = (IInPin) d_inPin.clone(ctrl);
        ctrl.d_outPin = (IOutPin) d_outPin.clone(ctrl);
        return ctrl;
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof DeadbandCtrl)) {
            return false;
        }

        DeadbandCtrl rhs = (DeadbandCtrl) obj;
        // The output pin takes no part in equality or in the hash below.
        return super.equals(obj) &&
               d_tripDir == rhs.d_tripDir &&
               d_lowerBound.equals(rhs.d_lowerBound) &&
               d_upperBound.equals(rhs.d_upperBound) &&
               d_inPin.equals(rhs.d_inPin);
    }

    public int hashCode() {
        return super.hashCode() + 215774 +
               d_inPin.hashCode() + d_tripDir +
               d_lowerBound.hashCode() + d_upperBound.hashCode();
    }

    public boolean isEquiv(Object obj) {
        return equals(obj);
    }

    public IInPin getInputPin() {
        return d_inPin;
    }

    public List<? extends IOutPin> getOutputPins() {
        return Arrays.asList(new IOutPin[] { d_outPin });
    }

    public boolean isWire() {
        return false;
    }

    /**
     * Gets the trip direction.
     *
     * @return returns <code>TRIP_LOWER</code> for a lower trip direction,
     *         <code>TRIP_UPPER</code> for an upper trip direction
     */
    public int getTripDirection() {
        return d_tripDir;
    }

    /**
     * Gets the lower limit.
     *
     * @return the lower limit
     */
    public UnitDouble getLowerBound() {
        return d_lowerBound;
    }

    /**
     * Gets the upper limit.
     *
     * @return the upper limit
     */
    public UnitDouble getUpperBound() {
        return d_upperBound;
    }
}
