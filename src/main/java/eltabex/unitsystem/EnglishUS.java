/*
 * Builds one table from unit key to display unit. The constructor first fills every slot with the
 * SI unit from SIUS, then overwrites each key that has a customary counterpart. The shared
 * instance made at class load backs getInstance and newud, and getUnit answers null, rather than
 * throwing, for a key outside the table.
 */
package eltabex.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * The English (US customary) unit system: feet, pounds, degrees Fahrenheit and BTU. Every key maps
 * to a unit compatible with the one {@link SIUS} gives for it.
 */
public class EnglishUS extends UnitSystem {

	/** the international table BTU */
	private static final Unit BTU = SI.JOULE.times(1055.05585262);

	/**
	 * Must stay below BTU: static fields initialize top to bottom, so BTU is already set when this
	 * constructor runs, whereas above it every BTU-based put would build on null.
	 */
	private static final EnglishUS s_instance = new EnglishUS();

	/**
	 * One slot for each key from 0 to MICRO_LENGTH; a put with a larger key would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private final Unit[] d_units = new Unit[MICRO_LENGTH + 1];

	public EnglishUS() {
		super("English");
		// Rankine has no offset, so it stands for the degree inside composite units such as
		// gradients and specific heat; Fahrenheit appears only for TEMP.
		Unit ft = NonSI.FOOT, s = SI.SECOND, lb = NonSI.POUND, r = NonSI.RANKINE;
		// BTU per second is the power unit behind HEAT, the heat fluxes and conductivity.
		Unit ft2 = ft.pow(2), ft3 = ft.pow(3), btus = BTU.divide(s);
		Unit psi = NonSI.POUND_FORCE.divide(NonSI.INCH.pow(2));
		Unit massFlux = lb.divide(ft2.multiply(s));
		for (int key = 0; key < d_units.length; key++) {
			// units without a customary counterpart (or with a root, as RTI) are shown as in SI
			d_units[key] = SIUS.unit(key);
		}
		// Each put replaces the SI seed for its key, so keys that get no put, such as TIME or
		// MOLECULAR_WEIGHT, keep their SI units.
		put(LENGTH, ft);
		put(TEMP, NonSI.FAHRENHEIT);
		put(DENSITY, lb.divide(ft3));
		put(ATM_GRAD, r.divide(ft));
		put(ACCEL, ft.divide(s.pow(2)));
		put(AMBIENT_PRESSURE, psi);
		put(VELOCITY, ft.divide(s));
		put(SMALL_LENGTH, NonSI.INCH);
		put(SPEC_ENERGY, BTU.divide(lb));
		put(SPEC_HEAT, BTU.divide(lb.multiply(r)));
		put(PIPE_PRESSURE, psi);
		put(ABSORPTION_COEFFICIENT, ft.pow(-1));
		put(ENERGY_PER_MOL, BTU.divide(SI.MOLE));
		put(VISIBILITY, ft);
		put(CONDUCTIVITY, btus.divide(ft.multiply(r)));
		put(BURNING_RATE, massFlux);
		put(EXTINGUISHING_COEFFICIENT, ft2.divide(lb.multiply(s)));
		put(HRRPUA, btus.divide(ft2));
		put(SURFACE_DENSITY, lb.divide(ft2));
		put(VOLUME_FLUX, ft3.divide(NonSI.MINUTE));
		put(HRRPUV, btus.divide(ft3));
		put(DIFFUSION, ft2.divide(s));
		put(VOLUME_FLOW_RATE, NonSI.GALLON_LIQUID_US.divide(NonSI.MINUTE));
		put(OBSCURATION, NonSI.PERCENT.divide(ft));
		put(HEAT_FLUX, btus.divide(ft2));
		put(KAPPA0, ft.pow(-1));
		put(H, ft2.divide(s.pow(2)));
		put(HEAT, btus);
		put(MASS_FLOW_RATE, lb.divide(s));
		put(PRESSURE, psi);
		put(SOOT_DENSITY, SI.MILLI(SI.GRAM).divide(ft3));
		put(VISCOSITY, lb.divide(ft.multiply(s)));
		put(LJ_EPSILONK, r);
		put(MLRPUA, massFlux);
		put(MASS_FLUX, massFlux);
		put(HEAT_OF_VAPORIZATION, BTU.divide(lb));
		put(HEAT_OF_REACTION, BTU.divide(lb));
		put(HEAT_OF_COMBUSTION, BTU.divide(lb));
		put(EXTINCTION_COEFFICIENT, ft.pow(-1));
		put(MASS_EXTINCTION_COEFFICIENT, ft2.divide(lb));
		put(ACTIVATION_ENERGY, BTU.divide(SI.MOLE));
		put(DROPLET_DENSITY, lb.divide(ft3));
		put(VOLUME, ft3);
		put(ASPIRATION, NonSI.PERCENT.divide(ft));
		// gpm/psi^½
		put(K_FACTOR, NonSI.GALLON_LIQUID_US.divide(NonSI.MINUTE).divide(SI.PASCAL.times(6894.757293168361).label("psi").root(2)));
		put(OPERATING_PRESSURE, psi);
		put(ENTHALPY, BTU.divide(ft3));
		put(OPTICAL_DENSITY, ft.pow(-1));
		put(SPECIFIC_ENTHALPY, BTU.divide(lb));
		put(MOMENT_OF_INERTIA, lb.multiply(ft2));
		put(FORCE, NonSI.POUND_FORCE);
		put(SMALL_AREA, NonSI.INCH.pow(2));
		put(RADIAL_DAMPING_FORCE_COEFFICIENT, NonSI.POUND_FORCE.multiply(s).divide(ft));
		put(AGENT_DENSITY, ft2.pow(-1));
		put(VAPOR_FLUX, massFlux);
		put(HEATING_RATE, r.divide(NonSI.MINUTE));
		put(MASS_PER_LENGTH, lb.divide(ft));
		put(MASS_PER_TIME, lb.divide(s));
		put(MASS, lb);
		put(HEAT_EXCHANGE_RATE, btus);
		put(AREA, ft2);
		put(CONVECTION, btus.divide(ft2.multiply(r)));
		put(SURFACE_DEPOSITION, lb.divide(ft2));
		put(ENTHALPY_OF_FORMATION, BTU.divide(SI.MOLE));
		put(HRRPUL, btus.divide(ft));
		put(NORMALIZED_HEATING_RATE, btus.divide(lb));
	}

	private void put(int key, Unit unit) {
		d_units[key] = unit;
	}

	public static EnglishUS getInstance() {
		return s_instance;
	}

	/** @return the value in the English unit for the given unit key */
	public static UnitDouble newud(double value, int unit) {
		// Looks the unit up on the shared instance, so newud(3, LENGTH) gives 3 ft.
		return new UnitDouble(value, s_instance.getUnit(unit));
	}

	@Override
	public Unit getUnit(int unit) {
		// Range check: getUnit(-1) and getUnit(MICRO_LENGTH + 1) both give null instead of an
		// array exception.
		return unit >= 0 && unit < d_units.length ? d_units[unit] : null;
	}
}
