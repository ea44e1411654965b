package eltabex.domain.signals;

import java.io.Serializable;

/**
 * An output of a signal source (a device or control), which input pins connect to.
 */
public interface IOutPin extends Serializable, Cloneable {

	/** The pin's name, unique among the outputs of its source (e.g. "LINK"). */
	String getName();

	ISignalSource getAttachedSource();

	void setSource(ISignalSource src);

	/** A copy of this pin attached to src. */
	Object clone(ISignalSource src);
}
