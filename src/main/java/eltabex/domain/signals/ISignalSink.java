package eltabex.domain.signals;

/**
 * Something driven by a signal through its input pin (a control, or a record activated by one).
 */
public interface ISignalSink {

	IInPin getInputPin();
}
