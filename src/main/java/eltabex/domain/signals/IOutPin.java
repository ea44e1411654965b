package eltabex.domain.signals;

import java.io.Serializable;

/**
 * An output of a signal source (a device or control), which input pins connect to; its name is
 * unique among the outputs of its source (e.g. "LINK").
 */
public interface IOutPin extends Serializable, Cloneable {

	String getName();

	/**
	 * Keep the name unique among the source's outputs, because Util.getPin looks pins up by name.
	 */
	void setName(String name);

	ISignalSource getAttachedSource();

	void setSource(ISignalSource src);

	/** A copy of this pin attached to src. */
	Object clone(ISignalSource src);
}
