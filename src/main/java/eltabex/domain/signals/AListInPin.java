/*
 * Keeps an input's connected outputs in insertion order, accepting only one output type and up to
 * a count; the base class is told of a connect or disconnect only after the local set has changed.
 */
package eltabex.domain.signals;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An input pin that keeps its connections, up to a maximum count, to outputs of one kind.
 */
abstract class AListInPin extends AInPin {
	static final long serialVersionUID = 1L;

	private final int d_max;
	private final Class<? extends IOutPin> d_accepts;
	private LinkedHashSet<IOutPin> d_conns = new LinkedHashSet<>();

	protected AListInPin(ISignalSink sink, int max, Class<? extends IOutPin> accepts) {
		super(sink);
		d_max = max;
		d_accepts = accepts;
	}

	public int getMaxConnections() {
		return d_max;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Set<IOutPin> getConnections() {
		return Collections.unmodifiableSet(d_conns);
	}

	@Override
	public boolean isCompatible(IOutPin out) {
		return d_accepts.isInstance(out);
	}

	@Override
	public boolean canConnect(IOutPin out) {
		// With max 3 and three held this is false; with max 1 it stays true, as connecting then
		// replaces the held output.
		return super.canConnect(out) && (d_conns.size() < d_max || d_max == 1);
	}

	/** Connects out; a single-input pin gives up its old connection, a full one refuses. */
	@Override
	public void connect(IOutPin out) {
		// Null and already connected outputs change nothing.
		if (out == null || d_conns.contains(out))
			return;
		if (d_max == 1)
			d_conns.clear();
		else if (d_conns.size() >= d_max)
			return;
		d_conns.add(out);
		super.connect(out);
	}

	@Override
	public boolean disconnect(IOutPin out) {
		return d_conns.remove(out) && super.disconnect(out);
	}

	@Override
	public boolean disconnectAll() {
		boolean any = false;
		// Iterates a copy, since disconnect removes from d_conns while the loop runs.
		for (IOutPin out : new LinkedHashSet<>(d_conns))
			any |= disconnect(out);
		return any;
	}

	@Override
	public Object clone() {
		AListInPin pin = (AListInPin) super.clone();
		// Gives the clone its own set so the two pins do not share connections.
		pin.d_conns = new LinkedHashSet<>(d_conns);
		return pin;
	}
}
