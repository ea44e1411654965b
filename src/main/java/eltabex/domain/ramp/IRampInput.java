package eltabex.domain.ramp;

import java.io.Serializable;

/**
 * The independent variable of a ramp (time, temperature, a device signal...).
 */
public interface IRampInput extends Serializable
	{
	/** Name shown to the user. */
	String getName();

	/** Unit type of the variable (an index for SIUS.unit). */
	int getUnitType();

	/** The FDS RAMP variable name ("T", or "X" for a position). */
	String getTVar();
	}
