package eltabex.domain.devices.detectors;

import java.util.Arrays;
import java.util.List;

import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.ISourceDevice;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;

/**
 * A detector: it trips an alarm (a logic output) on what it measures (a numeric output), and can
 * be frozen.
 */
public interface IDetector extends ISourceDevice, IFreezable
{
	ILogicOutPin getAlarmPin();

	IDoubleOutPin getQuantityPin();

	/** See {@link eltabex.domain.devices.TripFlags}. */
	int getTripFlags();

	void setTripFlags(int flags);

	/** The alarm, then the measured value. */
	@Override
	default List<? extends IOutPin> getOutputPins()
	{
		// Index 0 is always the alarm and index 1 the measured value.
		return Arrays.asList(getAlarmPin(), getQuantityPin());
	}
}
