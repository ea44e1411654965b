package eltabex.domain.signals;

/**
 * An output carrying a number of a given unit type (an index for SIUS.unit).
 */
public interface IDoubleOutPin extends IOutPin {

	/**
	 * An index for SIUS.unit. Equal DoubleOutPins share it.
	 */
	int getUnitType();
}
