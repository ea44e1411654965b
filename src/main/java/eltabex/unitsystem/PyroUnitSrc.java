package eltabex.unitsystem;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;

import thunderheadeng.units.IUnitSrc;

/**
 * A unit given by one of the unit keys of {@link UnitSystem}: it answers the unit of the unit system
 * the application currently shows, so fields follow a switch of unit system.
 */
public class PyroUnitSrc implements IUnitSrc, Serializable {
	private static final long serialVersionUID = 1L;

	private final int d_unit;

	/**
	 * Only the key is stored, so a deserialized instance looks its unit up anew in the current
	 * unit system.
	 */
	public PyroUnitSrc(int unit) {
		d_unit = unit;
	}

	@Override
	public Unit getUnit() {
		// With no running application, or one without a unit system, the SI unit is answered.
		EltaBex app = EltaBex.getApp();
		UnitSystem us = app != null ? app.getUnitSystem() : null;
		return (us != null ? us : SIUS.getInstance()).getUnit(d_unit);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PyroUnitSrc && ((PyroUnitSrc) o).d_unit == d_unit;
	}

	@Override
	public int hashCode() {
		// Equal keys give equal hashes, matching equals.
		return d_unit;
	}
}
