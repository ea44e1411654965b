package eltabex.domain.signals;

import org.jscience.physics.units.Unit;

import eltabex.unitsystem.UnitSystem;

/**
 * An input taking a number; the sink holds values (set points...) in the unit of that number.
 */
public interface IDoubleInPin extends IInPin {

	/** The input's quantity changed to targetUnit: the sink converts its values to it. */
	void updateInputUnit(Unit targetUnit);

	/** Relabels the sink's values in the unit system's unit for the connected output. */
	void changeInputUnits(UnitSystem us);
}
