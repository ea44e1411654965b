package eltabex.domain;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.domain.ramp.Ramp;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * How a value ramps up in time (FDS TAU_* / RAMP_ID): a tanh curve, a t-squared curve, or a
 * custom ramp. Compared by value.
 */
public abstract class TimeFunction<T> implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	/** Time constant of the default ramp-up (FDS default 1 s, tanh). */
	private static final double DEFAULT_TAU = 1.0;

	public final T val;

	protected TimeFunction(T val) {
		this.val = val;
	}

	/** The FDS default: a tanh ramp-up over 1 s. */
	public static TimeFunction<UnitDouble> newDefault() {
		return new TanH();
	}

	@Override
	public TimeFunction<T> clone() {
		try {
			// Shallow copy: the clone shares val. Custom overrides this to copy its ramp.
			return (TimeFunction<T>) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		// The classes must match exactly, so a TanH and a TSquared with the same time are not
		// equal.
		return o != null && o.getClass() == getClass() && theUtil.equal(val, ((TimeFunction<?>) o).val);
	}

	@Override
	public int hashCode() {
		// The class is part of the hash, matching equals.
		return getClass().hashCode() * 31 + theUtil.hashCode(val);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + val + ")";
	}

	/** tanh ramp-up, val is the time constant (FDS TAU_* &gt; 0). */
	public static class TanH extends TimeFunction<UnitDouble> {
		static final long serialVersionUID = 1L;

		public TanH() {
			this(new UnitDouble(DEFAULT_TAU, SI.SECOND));
		}

		public TanH(UnitDouble tau) {
			super(tau);
		}
	}

	/** t-squared ramp-up, val is the time to full value (FDS writes it as a negative TAU_*). */
	public static class TSquared extends TimeFunction<UnitDouble> {
		static final long serialVersionUID = 1L;

		/**
		 * Defaults to the same 1 s as TanH.
		 */
		public TSquared() {
			this(new UnitDouble(DEFAULT_TAU, SI.SECOND));
		}

		public TSquared(UnitDouble tau) {
			super(tau);
		}
	}

	/** A user ramp of fraction against time (FDS RAMP_ID). */
	public static class Custom extends TimeFunction<Ramp> {
		static final long serialVersionUID = 1L;

		public Custom(Ramp ramp) {
			super(ramp);
		}

		@Override
		public Custom clone() {
			// Clones the ramp, so edits to the copy's ramp never reach the original; a null ramp
			// stays null.
			return new Custom(val == null ? null : (Ramp) val.clone());
		}
	}
}
