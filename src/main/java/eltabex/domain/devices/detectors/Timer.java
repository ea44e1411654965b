/*
 * Models a timer detector with no geometry of its own. It wires an alarm output pin, a
 * double-valued "TIME" quantity pin and a freeze input pin to itself. The alarm threshold and trip
 * flags live in one final AlarmInfo, built from the threshold, a first flag fixed to true and the
 * alarmOnRise choice. Both clone and readObject rebuild pins, so copies and deserialized objects
 * still own a full, correctly bound set.
 */
package eltabex.domain.devices.detectors;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.devices.ADevice;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;

public class Timer extends ADevice implements IDetector, ILatchable, Cloneable {
	static final long serialVersionUID = 1L;

	private LogicOutPin d_alarmPin = new LogicOutPin(this);
	private IDoubleOutPin d_quantPin;
	
	private final AlarmInfo d_alarmInfo;
	private OneLogicInPin d_freezePin;

	public Timer(UnitDouble threshold, boolean alarmOnRise) {
		this(Intl.intl("TIMER"), threshold, alarmOnRise);
	}
	public Timer(String name, UnitDouble threshold, boolean alarmOnRise) {
		super(name);
		// The first flag passed to toFlags is always true, and alarmOnRise only sets the second
		// one.
		d_alarmInfo  = new AlarmInfo(threshold, TripFlags.toFlags(true, alarmOnRise));
		// These factory methods run inside the constructor, so a subclass override executes before
		// that subclass's own field initializers.
		d_quantPin   = createQuantPin();
		d_freezePin = createFreezePin();
	}
	protected IDoubleOutPin createQuantPin() {
		return new DoubleOutPin(this, /*name=*/Intl.intl("TIME"), 2);		
	}
	protected OneLogicInPin createFreezePin() {
		return new OneLogicInPin(this);
	}

	@Override
	public int hashCode() {
		// This mixes the name with the same AlarmInfo and freeze pin that equals compares, so
		// equal timers share a hash.
		return 50330243 + getName().hashCode() + d_alarmInfo.hashCode() + d_freezePin.hashCode();
	}
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (! (o instanceof Timer)) return false; 
		Timer that = (Timer)o;
		return super.equals(o) 
			&& this.d_alarmInfo.equals(that.d_alarmInfo)
			&& this.d_freezePin.equals(that.d_freezePin);
	}
	public Object clone() {
		// super.clone copies fields shallowly, and the final AlarmInfo stays shared between the
		// clone and the original.
		Timer that = (Timer)super.clone();
		// Each pin is copied with the clone as its owner, so the copy's pins do not point back at
		// this timer.
		that.d_alarmPin    = (LogicOutPin)d_alarmPin.clone(that);
		that.d_quantPin    = (IDoubleOutPin)d_quantPin.clone(that);
		that.d_freezePin   = (OneLogicInPin)d_freezePin.clone(that);
		return that;
	}
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A stream can leave these pins null, so they are recreated through the same factories the
        // constructor uses.
        if (d_quantPin == null) {
            d_quantPin = createQuantPin();
        }
        if (d_freezePin == null) {
            d_freezePin = createFreezePin();
        }
    }
	public AlarmInfo getAlarmInfo()            { return d_alarmInfo; }
	public DisplayGeom getDisplayGeom(IDisplayProps props) { return DisplayGeom.EMPTY; }
	/**
	 * A timer has no position, so it reports empty geometry, and setGeom below discards what it is
	 * given.
	 */
	public IGeomNode getGeom()                { return GeomNodeUtil.EMPTY_NODE; }
	public void setGeom(IGeomNode position)    { }

	public OneLogicInPin getFreezePin() { return d_freezePin; }
	public ILogicOutPin getAlarmPin()  { return d_alarmPin; }
	/** Only the alarm; the time itself is the shared clock's output. */
	public List<? extends IOutPin> getOutputPins() { return Collections.singletonList(d_alarmPin); }
	public IDoubleOutPin getQuantityPin()  { return d_quantPin; }

	public int getTripFlags() {
		return d_alarmInfo.tripFlags;
	}

	public boolean latches(ILogicOutPin srcPin) {
		// srcPin is ignored, and latching depends only on the stored trip flags.
		return TripFlags.latch(d_alarmInfo.tripFlags);
	}

	public void setTripFlags(int flags) {
	}
	
}
