package eltabex.domain.signals;

/**
 * An input taking one logic output (e.g. the activation of a record).
 */
public class OneLogicInPin extends AListInPin implements ILogicInPin {
	static final long serialVersionUID = 1L;

	public OneLogicInPin(ISignalSink sink) {
		// Takes one logic output, and connecting another replaces it.
		super(sink, 1, ILogicOutPin.class);
	}
}
