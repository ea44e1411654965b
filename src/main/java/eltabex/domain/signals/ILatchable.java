package eltabex.domain.signals;

/**
 * A signal source whose logic outputs may latch.
 */
public interface ILatchable {

	/**
	 * Decides per pin, so a source with several logic outputs may latch only some of them.
	 */
	boolean latches(ILogicOutPin pin);
}
