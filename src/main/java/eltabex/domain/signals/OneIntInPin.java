package eltabex.domain.signals;

/**
 * An input taking one whole-number output.
 */
public class OneIntInPin extends AListInPin {
	static final long serialVersionUID = 1L;

	/**
	 * Takes one whole-number output, and connecting another replaces it.
	 */
	public OneIntInPin(ISignalSink sink) {
		super(sink, 1, IIntegerOutPin.class);
	}
}
