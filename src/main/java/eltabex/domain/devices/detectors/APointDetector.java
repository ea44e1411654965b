package eltabex.domain.devices.detectors;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.devices.APointSrcDevc;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.io.EltaBexObjectInputStream;

/**
 * Abstract point detector with three pins: an alarm output, a measured-quantity output and a
 * freeze input. Subclasses supply the quantity and the vertex look.
 */
public abstract class APointDetector extends APointSrcDevc
		implements IDetector, Serializable,
		           ILatchable {
	static final long serialVersionUID = 1;
	
	/**
	 * Pin that determines whether alarm is tripped.
	 * <p>
	 * <b>Direction:</b> Output <br>
	 * <b>Type:</b> Logical
	 */
	private LogicOutPin d_alarmPin;
	
	/** The flags that control what should trip the alarm. Do not touch directly. */
	private int d_tripFlags;
	
	/**
	 * Pin that reports the detctors measured quantity, be it gas temperature, soot
	 * concentration, chamber obscuration, etc.
	 * <p>
	 * <b>Direction:</b> Output <br>
	 * <b>Type:</b> Numeric
	 */
	private IDoubleOutPin d_quantPin;
	
	/**
	 * Pin that freezes the detector if true.
	 * <p>
	 * <b>Direction:</b> Input <br>
	 * <b>Type:</b> Logical
	 */
	private OneLogicInPin d_freezePin;
		
	public APointDetector(String name, FreePointLoc loc) {
		super(name, loc);
		
		// The alarm pin is always built here and is never rebuilt in readObject. Any stream this
		// class reads must therefore carry it.
		d_alarmPin = new LogicOutPin(this, Intl.intl("ALARM"));
		// New detectors start with trip flags of 1. Files read with a stream version below 29 get
		// 0 instead.
		d_tripFlags = 1;
		// This calls the overridable getQuantity before the subclass constructor body has run.
		// getQuantity must therefore not depend on subclass fields.
		d_quantPin = createQuantPin();
		d_freezePin = createFreezePin();
	}
	
	/** Retrieve type of quantity measured by this detector. */
	protected abstract IQuantity getQuantity();
	
	/** Creates the pin that reports the detector's measured quantity. */
	protected IDoubleOutPin createQuantPin() {
		return new DoubleOutPin(this, Intl.intl("QUANTITY"), getQuantity().get().unitType);
	}
	
	/** Creates the pin that freezes the detector if true. */
	protected OneLogicInPin createFreezePin() {
		return new OneLogicInPin(this);
	}

	/** Resets trip flags for old files and recreates pins missing after deserialization. */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		// The stream fills the fields first, so the version check and the null checks below see
		// the stored values.
		s.defaultReadObject();
		
		// The version check only applies when reading through a EltaBexObjectInputStream. A plain
		// ObjectInputStream keeps whatever flags were stored.
		if (s instanceof EltaBexObjectInputStream &&
		    ((EltaBexObjectInputStream) s).getVersion() < 29)
			d_tripFlags = 0x0000;
		
		// Pins that are absent from the stream come back null and are rebuilt with this detector
		// as their owner.
		if (d_quantPin == null)
			d_quantPin = createQuantPin();
		
		if (d_freezePin == null)
			d_freezePin = createFreezePin();
	}
	
	public Object clone() {
		APointDetector det = (APointDetector) super.clone();
		// Each pin is cloned with the new detector as its owner, so the copy does not share pins
		// with the original.
		det.d_alarmPin = (LogicOutPin) d_alarmPin.clone(det);
		det.d_quantPin = (IDoubleOutPin)d_quantPin.clone(det);
		det.d_freezePin = (OneLogicInPin) d_freezePin.clone(det);
		return det;
	}
	
	public boolean equals(Object o) {
		// Two detectors are equal when their trip flags and freeze pins match. The alarm and
		// quantity pins take no part in the comparison.
		return o == this || o instanceof APointDetector && super.equals(o) &&
		       ((APointDetector) o).d_tripFlags == d_tripFlags &&
		       ((APointDetector) o).d_freezePin.equals(d_freezePin);
	}
	
	//___PUBLIC_METHODS:IDetector___________________________________________________________________
	
	/** True iff detector is capable of saving the fact that it has tripped. */
	public boolean latches(ILogicOutPin pin) {
		// The pin argument is ignored; latching depends only on the trip flags.
		return TripFlags.latch(d_tripFlags);
	}
	
	//___PUBLIC_METHODS:IDevice_____________________________________________________________________

	/** Returns this devices alarm pin (which is a logical output pin). */
	public ILogicOutPin getAlarmPin() {
		return d_alarmPin;
	}
	
	//___PUBLIC_METHODS:Fields______________________________________________________________________
	
	/**
	 * Returns this devices pin that reports the devices measured quantity, be it
	 * gas temperature, soot concentration, obscuration, etc. This pin is an
	 * output pin of numeric type.
	 */
	public IDoubleOutPin getQuantityPin() {
		return d_quantPin;
	}
		
	/**
	 * Returns this devices pin that freezes the device if true.<br>
	 * <b>Cardinality:</b> 0..1 <br>
	 * <b>Direction:</b> Input <br>
	 * <b>Type:</b> Logical
	 */
	public OneLogicInPin getFreezePin() {
		return d_freezePin;
	}
	
	/**
	 * Trip modes for detector which determine under what conditions the detetor
	 * can trip.
	 */
	public void setTripFlags(int flags) {
		// The value is stored without any check, and listeners are notified even when it is
		// unchanged.
		d_tripFlags = flags;
		changedEvt();
	}
	
	/** Retrieve the flags that control when alarm will trip. */
	public int getTripFlags() {
		return d_tripFlags;
	}
}
