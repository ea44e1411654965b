package eltabex.domain.signals;

import thunderheadeng.util.theUtil;

/**
 * Base of output pins: a named output of one source.
 */
public abstract class AOutPin implements IOutPin {
	static final long serialVersionUID = 1L;

	private ISignalSource d_source;
	private String d_name;

	protected AOutPin(ISignalSource source, String name) {
		d_source = source;
		d_name = name;
	}

	@Override
	public String getName() {
		return d_name;
	}

	@Override
	public void setName(String name) {
		d_name = name;
	}

	@Override
	public ISignalSource getAttachedSource() {
		return d_source;
	}

	@Override
	public void setSource(ISignalSource src) {
		d_source = src;
	}

	@Override
	public Object clone(ISignalSource src) {
		try {
			// The clone keeps the name and takes the given source.
			AOutPin pin = (AOutPin) super.clone();
			pin.setSource(src);
			return pin;
		} catch (CloneNotSupportedException e) {
			// Unreachable, since the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	/** Pins are equal when they are the same output (same kind and name) of the same source. */
	@Override
	public boolean equals(Object o) {
		// Sources are compared by identity, so copies of a source give unequal pins.
		return o == this || o != null && o.getClass() == getClass() && ((AOutPin) o).d_source == d_source
				&& theUtil.equal(((AOutPin) o).d_name, d_name);
	}

	/** Depends on the class only, as pins sit in hashed sets that are rebuilt while the model is still being read. */
	@Override
	public int hashCode() {
		// This agrees with equals, because equal pins always have the same class.
		return getClass().getName().hashCode();
	}

	@Override
	public String toString() {
		return d_name;
	}
}
