package eltabex.domain.devices.measurers;

import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.ISourceDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.OneLogicInPin;

/**
 * A device measuring one or more quantities, each with a numeric output and an optional alarm.
 */
public interface IMeasurer extends ISourceDevice, IFreezable, ILatchable {

	/**
	 * Measurement indices for getQuantity and getMsrInfo run from 0 to getNumMeasurements() - 1.
	 */
	int getNumMeasurements();

	/** The quantity of measurement i. */
	IQuantity getQuantity(int i);

	/** The outputs and alarm of measurement i. */
	MeasureOutInfo getMsrInfo(int i);

	/**
	 * Narrowed so that measurers always give their freeze input as a OneLogicInPin.
	 */
	@Override
	OneLogicInPin getFreezePin();
}
