package eltabex.legacy_2006_2;

import org.jscience.physics.units.Unit;

/**
 * A system of units of a 2006.2 model, with the unit of each kind of quantity by code.
 */
public abstract class UnitSystem
{
	/**
	 * These codes are the keys passed to getUnit, and each subclass maps them to units.
	 * Renumbering one changes the unit every caller of that code receives.
	 */
	public static final int LENGTH = 0, TIME = 1, TEMPERATURE = 2, VELOCITY = 3, PRESSURE = 4, ATM_GRADIENT = 5,
		ACCELERATION = 6, HRRPUV = 7, DENSITY = 8, MIXTURE_FRACTION = 9, NONE = 10, HRRPUA = 11, CONDUCTIVITY = 12,
		SPECIFIC_HEAT = 13, HEAT_FLUX = 14, ENERGY_PER_MASS = 15, MASS_FLUX = 16, VOLUME_FLUX = 17, ENERGY = 18,
		TEMP_DIFFERENCE = 19;

	/** @return the unit of the given kind ({@link #LENGTH} etc.) */
	public abstract Unit getUnit(int kind);

	/**
	 * Each getter only forwards its code to getUnit. Kinds without a getter are reached through
	 * getUnit directly.
	 */
	public Unit getLengthUnit()
	{
		return getUnit(LENGTH);
	}

	public Unit getTimeUnit()
	{
		return getUnit(TIME);
	}

	public Unit getTempUnit()
	{
		return getUnit(TEMPERATURE);
	}

	public Unit getVelocityUnit()
	{
		return getUnit(VELOCITY);
	}

	public Unit getAmbientPressureUnit()
	{
		return getUnit(PRESSURE);
	}

	public Unit getAtmGradUnit()
	{
		return getUnit(ATM_GRADIENT);
	}

	public Unit getAccelUnit()
	{
		return getUnit(ACCELERATION);
	}

	public Unit getHRRPUVUnit()
	{
		return getUnit(HRRPUV);
	}

	public Unit getDensityUnit()
	{
		return getUnit(DENSITY);
	}

	public Unit getMixFracUnit()
	{
		return getUnit(MIXTURE_FRACTION);
	}
}
