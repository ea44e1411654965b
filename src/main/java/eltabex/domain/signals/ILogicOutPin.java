package eltabex.domain.signals;

/**
 * An output carrying a true/false state.
 */
public interface ILogicOutPin extends IOutPin {

	/** True if the state, once tripped, stays tripped. */
	boolean latches();
}
