/*
 * Defines the fixed kinds of ramp input, each a public singleton constant supplying a localized
 * display name, a unit-type code and a variable name. Each nested class's readResolve returns its
 * constant, so deserialized ramps reuse the shared instance instead of a copy.
 */
package eltabex.domain.ramp;

import java.io.ObjectStreamException;

import eltabex.Intl;

public class RampInputs
	{
	public static class TimeInput implements IRampInput
		{
		static final long serialVersionUID = 1;
		@Override
		public String getName()
			{
			return Intl.intl("Time");
			}
		@Override
		public int getUnitType()
			{
			return 2;
			}
		@Override
		public String getTVar() { return "T"; }
		/**
		 * Deserialization calls this and substitutes TIME for the freshly read object, so each
		 * input kind stays a single instance.
		 */
		public Object readResolve() throws ObjectStreamException
			{ return TIME; }
		/**
		 * The private constructor leaves TIME as the only TimeInput created in code.
		 */
		private TimeInput() {}
		}

	public static final TimeInput TIME = new TimeInput();

	public static class HeatInput implements IRampInput
		{
		static final long serialVersionUID = 1;
		@Override
		public String getName()
			{
			return Intl.intl("Temperature");
			}
		@Override
		public int getUnitType()
			{
			return 1;
			}
		@Override
		public String getTVar() { return "T"; }
		public Object readResolve() throws ObjectStreamException
			{ return HEAT; }
		private HeatInput() {}
		}

	public static final HeatInput HEAT = new HeatInput();

	public static class PressureInput implements IRampInput
		{
		static final long serialVersionUID = 1;
		@Override
		public String getName()
			{
			return Intl.intl("Pressure Drop");
			}
		@Override
		public int getUnitType()
			{
			return 39;
			}
		@Override
		public String getTVar() { return "T"; }
		public Object readResolve() throws ObjectStreamException
			{ return PRESSURE; }
		private PressureInput() {}
		}

	public static final PressureInput PRESSURE = new PressureInput();

	public static class XPositionInput implements IRampInput
		{
		static final long serialVersionUID = 1;
		/**
		 * getUnitType returns this constant rather than a literal code.
		 */
		public static final int XDIR = 0;
		@Override
		public String getName()
			{
			return Intl.intl("X Position");
			}
		@Override
		public int getUnitType()
			{
			return XDIR;
			}
		/**
		 * Returns "X", whereas every other input here returns "T".
		 */
		@Override
		public String getTVar() { return "X"; }
		public Object readResolve() throws ObjectStreamException
			{ return XPOS; }
		}

	public static final XPositionInput XPOS = new XPositionInput();

	public static class MassLoadingInput implements IRampInput
		{
		static final long serialVersionUID = 1;
		@Override
		public String getName()
			{
			return Intl.intl("Mass Loading");
			}
		@Override
		public int getUnitType()
			{
			return 77;
			}
		@Override
		public String getTVar() { return "T"; }
		public Object readResolve() throws ObjectStreamException
			{ return MASS; }
		private MassLoadingInput() {}
		}

	public static final MassLoadingInput MASS = new MassLoadingInput();

	public static class VolumeFlowInput implements IRampInput
		{
		static final long serialVersionUID = 1;
		@Override
		public String getName()
			{
			return Intl.intl("Volume Flow");
			}
		@Override
		public int getUnitType()
			{
			return 24;
			}
		@Override
		public String getTVar() { return "T"; }
		public Object readResolve() throws ObjectStreamException
			{ return FLOW; }
		private VolumeFlowInput() {}
		}

	public static final VolumeFlowInput FLOW = new VolumeFlowInput();

	/**
	 * Holds no state; the inputs are reached through the static constants.
	 */
	public RampInputs() {}
	}
