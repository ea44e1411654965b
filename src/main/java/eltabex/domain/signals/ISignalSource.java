package eltabex.domain.signals;

import java.util.List;

/**
 * Something with output pins: a device or a control.
 */
public interface ISignalSource {

	/**
	 * Names are unique in this list, and Util.getPin returns the first match.
	 */
	List<? extends IOutPin> getOutputPins();
}
