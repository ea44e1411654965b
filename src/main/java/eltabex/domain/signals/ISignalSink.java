package eltabex.domain.signals;

import eltabex.domain.IPyroObject;

/**
 * Something driven by a signal through its input pin (a control, or a record activated by one).
 */
public interface ISignalSink extends IPyroObject {

	/**
	 * The one pin through which this sink is driven.
	 */
	IInPin getInputPin();
}
