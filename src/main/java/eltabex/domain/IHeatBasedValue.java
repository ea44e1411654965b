package eltabex.domain;

import java.io.Serializable;

import eltabex.domain.ramp.Ramp;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A material property that is either constant or a ramp over temperature (FDS CONDUCTIVITY /
 * CONDUCTIVITY_RAMP and the like).
 */
public interface IHeatBasedValue extends Serializable {

	/** A constant value. */
	public static final class Constant implements IHeatBasedValue {
		static final long serialVersionUID = 1L;
		public final UnitDouble value;

		public Constant(UnitDouble value) {
			this.value = value;
		}

		@Override
		public boolean equals(Object o) {
			// Only another Constant can be equal; a Custom is never equal, whatever it holds.
			return o instanceof Constant && theUtil.equal(value, ((Constant) o).value);
		}

		@Override
		public int hashCode() {
			return theUtil.hashCode(value);
		}
	}

	/** A value ramped over temperature. */
	public static final class Custom implements IHeatBasedValue {
		static final long serialVersionUID = 1L;
		public final Ramp value;

		public Custom(Ramp value) {
			this.value = value;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Custom && theUtil.equal(value, ((Custom) o).value);
		}

		@Override
		public int hashCode() {
			// The offset of 17 keeps a Custom and a Constant with same-hash values from colliding;
			// the two are never equal.
			return 17 + theUtil.hashCode(value);
		}
	}
}
