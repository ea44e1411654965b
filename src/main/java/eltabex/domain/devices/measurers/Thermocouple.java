/*
 * Models a gas-phase thermocouple at a free point. On top of the base point measurer it holds four
 * bead properties: diameter, emissivity, density and specific heat. Each setter stores its value
 * and then calls changedEvt, so every edit is announced after the field holds the new value.
 * Equality adds all four bead properties to the base comparison.
 */
package eltabex.domain.devices.measurers;

import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A thermocouple: the temperature of a bead in the gas (FDS QUANTITY 'THERMOCOUPLE' with the
 * bead properties on its PROP).
 */
public class Thermocouple extends GasPointMeasurer {
	static final long serialVersionUID = 1L;

	private UnitDouble d_beadDiameter;
	/**
	 * A bare double with no unit, unlike the other bead properties; no range is enforced here.
	 */
	private double d_emissivity;
	private UnitDouble d_beadDensity;
	private UnitDouble d_beadSpecHeat;

	/** A bead with the FDS defaults (1 mm nickel, emissivity 0.85). */
	public Thermocouple(String name, FreePointLoc loc) {
		// Each default with a unit is paired with its UnitSystem kind constant through SIUS.newud;
		// the emissivity is passed bare.
		this(name, SIUS.newud(0.001, UnitSystem.LENGTH), 0.85, SIUS.newud(8908, UnitSystem.DENSITY),
			SIUS.newud(0.44, UnitSystem.SPEC_HEAT), loc);
	}

	public Thermocouple(String name, UnitDouble beadDiameter, double emissivity, UnitDouble beadDensity,
			UnitDouble beadSpecHeat, FreePointLoc loc) {
		super(name, Quantity.THERMOCOUPLE.create(), loc);
		d_beadDiameter = beadDiameter;
		d_emissivity = emissivity;
		d_beadDensity = beadDensity;
		d_beadSpecHeat = beadSpecHeat;
	}

	public UnitDouble getBeadDiameter() {
		return d_beadDiameter;
	}

	public void setBeadDiameter(UnitDouble d) {
		d_beadDiameter = d;
		changedEvt();
	}

	public double getEmissivity() {
		return d_emissivity;
	}

	public void setEmissivity(double e) {
		d_emissivity = e;
		changedEvt();
	}

	public UnitDouble getBeadDensity() {
		return d_beadDensity;
	}

	public void setBeadDensity(UnitDouble d) {
		d_beadDensity = d;
		changedEvt();
	}

	public UnitDouble getBeadSpecHeat() {
		return d_beadSpecHeat;
	}

	public void setBeadSpecHeat(UnitDouble c) {
		d_beadSpecHeat = c;
		changedEvt();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Thermocouple))
			return false;
		Thermocouple t = (Thermocouple) o;
		// Emissivity is compared with ==, so two NaN values never match and 0.0 equals -0.0; the
		// unit-bearing values go through theUtil.equal.
		return super.equals(o) && d_emissivity == t.d_emissivity && theUtil.equal(d_beadDiameter, t.d_beadDiameter)
				&& theUtil.equal(d_beadDensity, t.d_beadDensity) && theUtil.equal(d_beadSpecHeat, t.d_beadSpecHeat);
	}
}
