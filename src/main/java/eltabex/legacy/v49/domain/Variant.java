package eltabex.legacy.v49.domain;

import java.io.ObjectStreamException;
import java.io.Serializable;

import eltabex.domain.ramp.Ramp;

import thunderheadeng.units.UnitDouble;

/**
 * A value of files before version 50 ({@code eltabex.domain.Variant}): the FDS default, or one of
 * the subclasses below; read back as the current {@link eltabex.domain.variant.Variant}.
 */
public class Variant implements Serializable
{
	static final long serialVersionUID = 1L;

	protected Variant()
	{
	}

	/**
	 * On reading, this record is replaced by the current Variant; the base form stands for the FDS
	 * default.
	 */
	protected Object readResolve() throws ObjectStreamException
	{
		return eltabex.domain.variant.Variant.def();
	}

	/** A constant value. */
	public static class UnitDoubleVar extends Variant
	{
		static final long serialVersionUID = 1L;

		private UnitDouble d_val;

		@Override
		protected Object readResolve() throws ObjectStreamException
		{
			// A value read back as null falls back to the FDS default.
			return d_val != null ? eltabex.domain.variant.Variant.constant(d_val) : super.readResolve();
		}
	}

	/** A value given by a ramp. */
	public static class RampVar extends Variant
	{
		static final long serialVersionUID = 1L;

		private Object d_ramp;

		@Override
		protected Object readResolve() throws ObjectStreamException
		{
			// d_ramp is typed Object so any stored value still reads; only a Ramp becomes a ramp
			// variant, anything else the default.
			return d_ramp instanceof Ramp ? eltabex.domain.variant.Variant.ramp((Ramp) d_ramp) : super.readResolve();
		}
	}
}
