package eltabex.domain.signals;

import java.io.Serializable;
import java.util.Set;

import eltabex.domain.dependencies.IDirectDependent;

/**
 * The input of a signal sink; holds its connections to output pins.
 */
public interface IInPin extends IDirectDependent, Serializable, Cloneable {

	/** The connected outputs (typed as the caller needs; all are IOutPins). */
	<T extends IOutPin> Set<T> getConnections();

	/**
	 * The sources owning the connected outputs.
	 */
	Set<ISignalSource> getConnectedSources();

	/**
	 * The sink this pin drives.
	 */
	ISignalSink getAttachedSink();

	void setSink(ISignalSink sink);

	/**
	 * A copy attached to the same sink.
	 */
	Object clone();

	/** A detached copy of this pin (same connections) attached to sink. */
	Object clone(ISignalSink sink);

	/** True if out is of a kind this pin accepts. */
	boolean isCompatible(IOutPin out);

	/** True if out may be connected now. */
	boolean canConnect(IOutPin out);

	/**
	 * Connects out, within the pin's limit on connections.
	 */
	void connect(IOutPin out);

	/**
	 * True if out was connected and has been removed.
	 */
	boolean disconnect(IOutPin out);

	/** Disconnects every output; true if any was connected. */
	boolean disconnectAll();
}
