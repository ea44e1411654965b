package eltabex.domain.variant;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.domain.ramp.Ramp;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A value that is either left to the FDS default, a constant, or a ramp. Compared by value.
 */
public final class Variant implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	/** The kind of a variant. */
	public enum Type { DEFAULT, CONSTANT, RAMP }

	/** The FDS default (nothing written). */
	public static final Variant DEFAULT = new Variant(Type.DEFAULT, null);

	private final Type d_type;
	/** The constant ({@link UnitDouble}) or the {@link Ramp}; null for the default. */
	public final Object val;

	/**
	 * Private, so the type and the value always match through the factories.
	 */
	private Variant(Type type, Object val) {
		d_type = type;
		this.val = val;
	}

	public static Variant def() {
		return DEFAULT;
	}

	public static Variant constant(UnitDouble val) {
		return new Variant(Type.CONSTANT, val);
	}

	public static Variant constant(double val, Unit unit) {
		return constant(new UnitDouble(val, unit));
	}

	public static Variant ramp(Ramp ramp) {
		return new Variant(Type.RAMP, ramp);
	}

	public Type getType() {
		return d_type;
	}

	public boolean isDefault() {
		return d_type == Type.DEFAULT;
	}

	public boolean isConstant() {
		return d_type == Type.CONSTANT;
	}

	public boolean isRamp() {
		return d_type == Type.RAMP;
	}

	/** Ramps are copied, constants and the default are shared (they are immutable). */
	@Override
	public Variant clone() {
		// A ramp variant holding null is returned as it is.
		return isRamp() && val != null ? ramp((Ramp) ((Ramp) val).clone()) : this;
	}

	private Object readResolve() {
		// Deserialized defaults are replaced by the shared DEFAULT, so one default instance
		// remains.
		return isDefault() ? DEFAULT : this;
	}

	@Override
	public boolean equals(Object o) {
		// Values go through theUtil.equal, so two defaults, both with a null value, are equal.
		return o == this || o instanceof Variant && ((Variant) o).d_type == d_type && theUtil.equal(((Variant) o).val, val);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: same type and equal value give the same hash.
		return d_type.hashCode() * 31 + theUtil.hashCode(val);
	}

	@Override
	public String toString() {
		return isDefault() ? d_type.toString() : String.valueOf(val);
	}
}
