package eltabex.domain.devices.measurers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.domain.IPyroObject;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;

import thunderheadeng.util.theUtil;

/**
 * One measurement of a device: whether it is taken, its numeric output, and its alarm (a set point
 * with a logic output), if any.
 */
public class MeasureOutInfo implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	private ISignalSource d_source;
	private boolean d_enabled;
	private IDoubleOutPin d_pin;
	private LogicOutPin d_alarmPin;
	private AlarmInfo d_alarm;

	public MeasureOutInfo(ISignalSource source, boolean enabled, IDoubleOutPin pin, String alarmName) {
		d_source = source;
		d_enabled = enabled;
		d_pin = pin;
		// The alarm pin always exists, even with no alarm. getPins leaves it out, so the same pin
		// survives an alarm being removed and added again.
		d_alarmPin = new LogicOutPin(source, alarmName);
	}

	public boolean isEnabled() {
		return d_enabled;
	}

	public void setEnabled(boolean enabled) {
		// A set that changes nothing fires no event.
		if (d_enabled == enabled)
			return;
		d_enabled = enabled;
		changed();
	}

	/** The numeric output. */
	public IDoubleOutPin getPin() {
		return d_pin;
	}

	public ILogicOutPin getAlarmPin() {
		return d_alarmPin;
	}

	/** The alarm, or null when the measurement has none. */
	public AlarmInfo getAlarmInfo() {
		return d_alarm;
	}

	public void setAlarmInfo(AlarmInfo alarm) {
		if (theUtil.equal(d_alarm, alarm))
			return;
		d_alarm = alarm;
		changed();
	}

	/** True if the alarm, once tripped, stays tripped. */
	public boolean latches() {
		// False without an alarm, whatever the trip flags would say.
		return d_alarm != null && TripFlags.latch(d_alarm.tripFlags);
	}

	/** The outputs offered: none when disabled, else the value and, with an alarm, the alarm. */
	public List<IOutPin> getPins() {
		// Capacity 2 because there are at most two pins: the value and the alarm.
		List<IOutPin> rv = new ArrayList<>(2);
		getPins(rv);
		return rv;
	}

	public void getPins(Collection<? super IOutPin> out) {
		// A disabled measurement offers no pins at all, not even its alarm.
		if (!d_enabled)
			return;
		out.add(d_pin);
		if (d_alarm != null)
			out.add(d_alarmPin);
	}

	/** Attaches the outputs to source (for objects read from older files). */
	public void legacySetSource(ISignalSource source) {
		d_source = source;
		// Repoints the existing pins rather than making new ones, unlike clone.
		d_pin.setSource(source);
		d_alarmPin.setSource(source);
	}

	/** A copy whose outputs belong to source. */
	public MeasureOutInfo clone(ISignalSource source) {
		try {
			MeasureOutInfo rv = (MeasureOutInfo) super.clone();
			rv.d_source = source;
			// The pins are cloned for the new source; super.clone alone would share them with this
			// object.
			rv.d_pin = (IDoubleOutPin) d_pin.clone(source);
			rv.d_alarmPin = (LogicOutPin) d_alarmPin.clone(source);
			return rv;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	private void changed() {
		// Only a source that is an IPyroObject hears of changes.
		if (d_source instanceof IPyroObject)
			((IPyroObject) d_source).changedEvt();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MeasureOutInfo))
			return false;
		MeasureOutInfo m = (MeasureOutInfo) o;
		// Source and pins are left out, so a clone for another source still equals this one.
		return m.d_enabled == d_enabled && theUtil.equal(m.d_alarm, d_alarm);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares.
		return Boolean.hashCode(d_enabled) * 31 + theUtil.hashCode(d_alarm);
	}
}
