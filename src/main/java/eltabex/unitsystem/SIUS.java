package eltabex.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * The SI unit system. Its units are the ones FDS reads and writes, so values are also converted
 * through it when records are parsed and rendered.
 */
public class SIUS extends UnitSystem {

	/** the sprinkler K-factor unit, L/(min·bar^½) */
	static final Unit K_UNIT = NonSI.LITER.divide(NonSI.MINUTE).divide(NonSI.BAR.root(2));

	/**
	 * Declared after K_UNIT so that K_UNIT is already set when the constructor stores it. Above
	 * it, K_FACTOR would be null.
	 */
	private static final SIUS s_instance = new SIUS();

	/**
	 * Sized on the assumption that MICRO_LENGTH is the highest key; any key not put below stays
	 * null.
	 */
	private final Unit[] d_units = new Unit[MICRO_LENGTH + 1];

	public SIUS() {
		super("SI");
		Unit m = SI.METER, s = SI.SECOND, kg = SI.KILOGRAM, k = SI.KELVIN;
		Unit m2 = m.pow(2), m3 = m.pow(3), kJ = SI.KILO(SI.JOULE), kW = SI.KILO(SI.WATT);
		Unit massFlux = kg.divide(m2.multiply(s));
		put(LENGTH, m);
		// Celsius has an offset, so differences and gradients use the kelvin instead (ATM_GRAD,
		// SPEC_HEAT, CONVECTION, HEATING_RATE).
		put(TEMP, SI.CELSIUS);
		put(TIME, s);
		// The square root of metre-seconds.
		put(RTI, m.multiply(s).root(2));
		put(DENSITY, kg.divide(m3));
		// a temperature gradient: kelvin, shown with the Celsius symbol, per metre
		put(ATM_GRAD, k.alternate(SI.CELSIUS.toString()).divide(m));
		put(ACCEL, m.divide(s.pow(2)));
		put(AMBIENT_PRESSURE, SI.PASCAL);
		put(VELOCITY, m.divide(s));
		put(SMALL_LENGTH, SI.MILLI(m));
		put(SPEC_ENERGY, kJ.divide(kg));
		put(SPEC_HEAT, kJ.divide(kg.multiply(k)));
		put(PIPE_PRESSURE, NonSI.BAR);
		put(ABSORPTION_COEFFICIENT, m.pow(-1));
		put(ENERGY_PER_MOL, kJ.divide(SI.MOLE));
		put(VISIBILITY, m);
		put(MOLECULAR_WEIGHT, SI.GRAM.divide(SI.MOLE));
		put(MASS_FRACTION, Unit.ONE);
		put(CONDUCTIVITY, SI.WATT.divide(m.multiply(k)));
		put(BURNING_RATE, massFlux);
		put(EXTINGUISHING_COEFFICIENT, m2.divide(kg.multiply(s)));
		put(HRRPUA, kW.divide(m2));
		put(SURFACE_DENSITY, kg.divide(m2));
		// key 24 holds the volume flows of vents and ducts (FDS VOLUME_FLOW), key 30 the flow rates of
		// sprinkler and nozzle sprays (FDS PROP FLOW_RATE)
		put(VOLUME_FLUX, m3.divide(s));
		put(HRRPUV, kW.divide(m3));
		put(MIXTURE_FRACTION, Unit.ONE);
		put(DIFFUSION, m2.divide(s));
		put(UNITLESS, Unit.ONE);
		put(ANGLE, NonSI.DEGREE_ANGLE);
		put(VOLUME_FLOW_RATE, NonSI.LITER.divide(NonSI.MINUTE));
		put(OBSCURATION, NonSI.PERCENT.divide(m));
		// Moles per mole: dimensionless, but kept apart from Unit.ONE.
		put(CONCENTRATION, SI.MOLE.divide(SI.MOLE));
		put(HEAT_FLUX, kW.divide(m2));
		put(KAPPA0, m.pow(-1));
		put(DIVERGENCE, s.pow(-1));
		put(H, m2.divide(s.pow(2)));
		put(HEAT, kW);
		put(MASS_FLOW_RATE, kg.divide(s));
		put(PRESSURE, SI.PASCAL);
		put(SOOT_DENSITY, SI.MILLI(SI.GRAM).divide(m3));
		put(VISCOSITY, kg.divide(m.multiply(s)));
		put(LJ_SIGMA, NonSI.ANGSTROM);
		put(LJ_EPSILONK, k);
		put(MLRPUA, massFlux);
		put(MASS_FLUX, massFlux);
		put(HEAT_OF_VAPORIZATION, kJ.divide(kg));
		put(HEAT_OF_REACTION, kJ.divide(kg));
		put(HEAT_OF_COMBUSTION, kJ.divide(kg));
		put(REAC_PRE_EXP_FACTOR, s.pow(-1));
		put(EXTINCTION_COEFFICIENT, m.pow(-1));
		put(MASS_EXTINCTION_COEFFICIENT, m2.divide(kg));
		put(REAC_REF_RATE, s.pow(-1));
		// Joules per mole, unlike ENERGY_PER_MOL and ENTHALPY_OF_FORMATION, which are in
		// kilojoules per mole.
		put(ACTIVATION_ENERGY, SI.JOULE.divide(SI.MOLE));
		put(DROPLET_DENSITY, kg.divide(m3));
		put(VOLUME, m3);
		put(ASPIRATION, NonSI.PERCENT.divide(m));
		// units with a root of the pascal cannot be converted, so the K-factor has a unit of its own
		put(K_FACTOR, K_UNIT);
		put(OPERATING_PRESSURE, NonSI.BAR);
		put(C_FACTOR, m.multiply(s).root(2));
		put(PART_DIAM_UNIT, SI.MICRO(m));
		put(ENTHALPY, kJ.divide(m3));
		put(OPTICAL_DENSITY, m.pow(-1));
		put(RELATIVE_HUMIDITY, NonSI.PERCENT);
		put(SPECIFIC_ENTHALPY, kJ.divide(kg));
		put(MOMENT_OF_INERTIA, kg.multiply(m2));
		put(FORCE, SI.NEWTON);
		put(SMALL_AREA, SI.MILLI(m).pow(2));
		put(RADIAL_DAMPING_FORCE_COEFFICIENT, SI.NEWTON.multiply(s).divide(m));
		put(ROTATIONS_PER_SECOND, s.pow(-1));
		put(AGENT_DENSITY, m2.pow(-1));
		put(AGENT_INSERT_RATE, s.pow(-1));
		put(VAPOR_FLUX, massFlux);
		put(HEATING_RATE, k.divide(NonSI.MINUTE));
		put(MASS_PER_LENGTH, kg.divide(m));
		put(MASS_PER_TIME, kg.divide(s));
		put(MASS, kg);
		put(HEAT_EXCHANGE_RATE, kW);
		put(AREA, m2);
		put(TOTAL_OBSCURATION, NonSI.PERCENT);
		put(CONVECTION, SI.WATT.divide(m2.multiply(k)));
		// One ppm is 1e-6 of one, so 5 ppm holds the pure number 5e-6.
		put(PARTS_PER_MILLION, Unit.ONE.times(1e-6));
		put(SURFACE_DEPOSITION, kg.divide(m2));
		put(PERCENT, NonSI.PERCENT);
		put(HVAC_LOSS, Unit.ONE);
		put(ENTHALPY_OF_FORMATION, kJ.divide(SI.MOLE));
		put(VOLUME_FRACTION, SI.MOLE.divide(SI.MOLE));
		put(HRRPUL, kW.divide(m));
		put(NORMALIZED_HEATING_RATE, SI.WATT.divide(SI.GRAM));
		// The last key; it sets the size of the unit tables of both unit systems.
		put(MICRO_LENGTH, SI.MICRO(m));
	}

	private void put(int key, Unit unit) {
		d_units[key] = unit;
	}

	public static SIUS getInstance() {
		return s_instance;
	}

	/** @return the SI unit for one of the unit keys of {@link UnitSystem} */
	public static Unit unit(int unit) {
		// EnglishUS takes its defaults from here while it is being built.
		return s_instance.getUnit(unit);
	}

	/** @return the value in the SI unit for the given unit key */
	public static UnitDouble newud(double value, int unit) {
		return new UnitDouble(value, unit(unit));
	}

	@Override
	public Unit getUnit(int unit) {
		// A key outside the table gives null rather than an exception.
		return unit >= 0 && unit < d_units.length ? d_units[unit] : null;
	}
}
