/*
 * Models a surface's slip condition in one of three serializable forms: free slip, no slip, or
 * rough slip with a roughness value. Free slip and no slip are singletons. Their private
 * constructors and readResolve keep one instance of each, even across serialization, so they can
 * be compared by identity.
 */
package eltabex.domain.boundcond.surf;

import java.io.ObjectStreamException;
import java.io.Serializable;

import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public interface ISlip extends Serializable {
	/**
	 * The fallback condition is rough slip built by SIUS.newud with value 0.
	 */
	public static final ISlip DEFAULT = new RoughSlip(SIUS.newud(0, 0));
	
	public static final FreeSlip FREE_SLIP = new FreeSlip();
	public static class FreeSlip implements ISlip {
		static final long serialVersionUID = 1L;
		private FreeSlip() {}
		private Object readResolve() throws ObjectStreamException {
			return ISlip.FREE_SLIP;
		}
	}
	
	public static final NoSlip NO_SLIP = new NoSlip();
	public static class NoSlip implements ISlip {
		static final long serialVersionUID = 1L;
		private NoSlip() {}
		private Object readResolve() throws ObjectStreamException {
			return ISlip.NO_SLIP;
		}
	}
	
	public static class RoughSlip implements ISlip {
		static final long serialVersionUID = 1L;
		public final UnitDouble roughness;
		public RoughSlip(final UnitDouble roughness) {
			this.roughness = roughness; }
		/**
		 * Hashes only the roughness, which is also the only field equals compares.
		 */
		@Override public int hashCode() { return 31*7+theUtil.hashCode(this.roughness); }
		@Override public boolean equals(final Object o) {
			return ( o instanceof RoughSlip && ((RoughSlip)o).roughness.equals(this.roughness) ); }
	}
}
