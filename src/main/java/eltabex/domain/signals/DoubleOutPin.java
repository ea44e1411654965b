/*
 * Numeric output whose identity includes its unit type: pins of the same source and name but
 * different unit types are not equal.
 */
package eltabex.domain.signals;

import eltabex.Intl;

/**
 * A numeric output of a fixed unit type.
 */
public class DoubleOutPin extends AOutPin implements IDoubleOutPin {
	static final long serialVersionUID = 1L;

	private final int d_unitType;

	public DoubleOutPin(ISignalSource source, int unitType) {
		this(source, Intl.intl("OUTPUT"), unitType);
	}

	public DoubleOutPin(ISignalSource source, String name, int unitType) {
		super(source, name);
		d_unitType = unitType;
	}

	@Override
	public int getUnitType() {
		return d_unitType;
	}

	@Override
	public boolean equals(Object o) {
		// The super check already ensures o has this exact class, so the cast holds.
		return super.equals(o) && ((DoubleOutPin) o).d_unitType == d_unitType;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
