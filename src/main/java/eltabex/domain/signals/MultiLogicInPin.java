package eltabex.domain.signals;

/**
 * An input taking up to a maximum number of logic outputs (e.g. the inputs of an AND).
 */
public class MultiLogicInPin extends AListInPin implements ILogicInPin {
	static final long serialVersionUID = 1L;

	/**
	 * max caps the connections. With max 1 a new connection replaces the old one.
	 */
	public MultiLogicInPin(ISignalSink sink, int max) {
		super(sink, max, ILogicOutPin.class);
	}
}
