/*
 * Declares the integer keys that name every kind of physical quantity, and an abstract base whose
 * subclasses map each key to a JScience Unit through getUnit. Every named getter delegates to
 * getUnit with a fixed key, so a subclass only has to implement that one method. The only instance
 * state is the system name, set once in the constructor. The static getSource wraps a key in a new
 * PyroUnitSrc without needing any instance. The test class reads every public field here by
 * reflection and requires each one to be an int key that both shown subclasses resolve.
 */
package eltabex.unitsystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;

/**
 * Any public field added to this class is treated by the test as a unit key, so it must be a
 * static int and every subclass must return a non-null Unit for it.
 */
public abstract class UnitSystem {

	/*
	 * Define units integers (separate name so can have multiple units of same type)
	 */
	public static final int LENGTH = 0;
	public static final int TEMP = 1;
	public static final int TIME = 2;
	public static final int RTI = 3;
	public static final int DENSITY = 4;
	public static final int ATM_GRAD = 5;
	public static final int ACCEL = 6;
	public static final int AMBIENT_PRESSURE = 7;
	public static final int VELOCITY = 8;
	public static final int SMALL_LENGTH = 9;
	public static final int SPEC_ENERGY = 10;
	public static final int SPEC_HEAT = 11;
	public static final int PIPE_PRESSURE = 12;
	public static final int ABSORPTION_COEFFICIENT = 13;
	/**
	 * The keys are not contiguous: 14 is skipped here and 49 is skipped between HEAT_OF_COMBUSTION
	 * and REAC_PRE_EXP_FACTOR, so the range 0..90 cannot be assumed to be dense.
	 */
	public static final int ENERGY_PER_MOL = 15;
	public static final int VISIBILITY = 16;
	public static final int MOLECULAR_WEIGHT = 17;
	public static final int MASS_FRACTION = 18;
	public static final int CONDUCTIVITY = 19;
	public static final int BURNING_RATE = 20;
	public static final int EXTINGUISHING_COEFFICIENT = 21;
	public static final int HRRPUA = 22;
	public static final int SURFACE_DENSITY = 23;
	public static final int VOLUME_FLUX = 24;

	public static final int HRRPUV = 25;
	public static final int MIXTURE_FRACTION = 26;
	public static final int DIFFUSION = 27;
	public static final int ANGLE = 29;
	/**
	 * UNITLESS (28) is declared after ANGLE (29), so declaration order does not follow numeric
	 * order.
	 */
	public static final int UNITLESS = 28;
	public static final int VOLUME_FLOW_RATE = 30;
	public static final int OBSCURATION = 31;
	public static final int CONCENTRATION = 32;
	public static final int HEAT_FLUX = 33;
	public static final int KAPPA0 = 34;
	public static final int DIVERGENCE = 35;
	public static final int H = 36;

	public static final int HEAT = 37;
	public static final int MASS_FLOW_RATE = 38;
	public static final int PRESSURE = 39;
	public static final int SOOT_DENSITY = 40;
	public static final int VISCOSITY = 41;
	public static final int LJ_SIGMA = 42;
	public static final int LJ_EPSILONK = 43;

	public static final int MLRPUA = 44;
	public static final int MASS_FLUX = 45;
	public static final int HEAT_OF_VAPORIZATION = 46;
	public static final int HEAT_OF_REACTION = 47;
	public static final int HEAT_OF_COMBUSTION = 48;
	public static final int REAC_PRE_EXP_FACTOR = 50;
	public static final int EXTINCTION_COEFFICIENT = 51;
	public static final int MASS_EXTINCTION_COEFFICIENT = 52;
	public static final int REAC_REF_RATE = 53;
	public static final int ACTIVATION_ENERGY = 54;
	public static final int DROPLET_DENSITY = 55;
	public static final int VOLUME = 56;
	public static final int ASPIRATION = 57;
	public static final int K_FACTOR = 58;

	public static final int OPERATING_PRESSURE = 59;
	public static final int C_FACTOR = 60;
	public static final int PART_DIAM_UNIT = 61;
	public static final int ENTHALPY = 62;
	public static final int OPTICAL_DENSITY = 63;
	public static final int RELATIVE_HUMIDITY = 64;

	public static final int SPECIFIC_ENTHALPY = 65;
	public static final int MOMENT_OF_INERTIA = 66;
	public static final int FORCE = 67;
	public static final int SMALL_AREA = 68;
	public static final int RADIAL_DAMPING_FORCE_COEFFICIENT = 69;
	public static final int ROTATIONS_PER_SECOND = 70;
	public static final int AGENT_DENSITY = 71;
	public static final int AGENT_INSERT_RATE = 72;

	public static final int VAPOR_FLUX = 73;
	public static final int HEATING_RATE = 74;
	public static final int MASS_PER_LENGTH = 75;
	public static final int MASS_PER_TIME = 76;
	public static final int MASS = 77;
	public static final int HEAT_EXCHANGE_RATE = 78;
	public static final int AREA = 79;
	public static final int TOTAL_OBSCURATION = 80;
	public static final int CONVECTION = 81;
	public static final int PARTS_PER_MILLION = 82;
	public static final int SURFACE_DEPOSITION = 83;
	public static final int PERCENT = 84;
	public static final int HVAC_LOSS = 85;
	public static final int ENTHALPY_OF_FORMATION = 86;
	public static final int VOLUME_FRACTION = 87;
	public static final int HRRPUL = 88;
	public static final int NORMALIZED_HEATING_RATE = 89;
	/**
	 * MICRO_LENGTH (90) is the highest key, and no two constants share a value.
	 */
	public static final int MICRO_LENGTH = 90;

	/**
	 * Display name of the system; it is fixed at construction and has no setter.
	 */
	private final String d_name;

	public UnitSystem(String name) {
		d_name = name;
	}

	public String getSystemName() {
		return d_name;
	}

	/**
	 * Subclasses decide what an unknown key yields; the test only requires a non-null result for
	 * each declared key.
	 */
	public abstract Unit getUnit(int unit);

	//-----------------------------------------------
	//{{{ Common Methods
	public Unit getDiffusionUnit() {
		// Each getter from here on is a one-line call to getUnit with a fixed key, so it changes
		// only when the subclass mapping changes. Several keys, such as DIVERGENCE, PRESSURE and
		// VOLUME, have no getter and are reached through getUnit directly.
		return getUnit(DIFFUSION);
	}

	public Unit getLengthUnit() {
		return getUnit(LENGTH);
	}

	public Unit getTempUnit() {
		return getUnit(TEMP);
	}

	public Unit getTimeUnit() {
		return getUnit(TIME);
	}

	public Unit getRtiUnit() {
		return getUnit(RTI);
	}

	public Unit getDensityUnit() {
		return getUnit(DENSITY);
	}

	public Unit getAtmGradUnit() {
		return getUnit(ATM_GRAD);
	}

	public Unit getAccelUnit() {
		return getUnit(ACCEL);
	}

	public Unit getAmbientPressureUnit() {
		return getUnit(AMBIENT_PRESSURE);
	}

	public Unit getVelocityUnit() {
		return getUnit(VELOCITY);
	}

	public Unit getSmallLengthUnit() {
		return getUnit(SMALL_LENGTH);
	}

	public Unit getSpecEnergyUnit() {
		return getUnit(SPEC_ENERGY);
	}

	public Unit getSpecHeatUnit() {
		return getUnit(SPEC_HEAT);
	}

	public Unit getPipePressureUnit() {
		return getUnit(PIPE_PRESSURE);
	}

	public Unit getAbsorptionCoefficientUnit() {
		return getUnit(ABSORPTION_COEFFICIENT);
	}

	public Unit getEnergyPerMolUnit() {
		return getUnit(ENERGY_PER_MOL);
	}

	public Unit getVisibilityUnit() {
		return getUnit(VISIBILITY);
	}

	public Unit getMolecularWeightUnit() {
		return getUnit(MOLECULAR_WEIGHT);
	}

	public Unit getMassFractionUnit() {
		return getUnit(MASS_FRACTION);
	}

	public Unit getConductivityUnit() {
		return getUnit(CONDUCTIVITY);
	}

	public Unit getAngleUnit() {
		return getUnit(ANGLE);
	}

	public Unit getBurningRateUnit() {
		return getUnit(BURNING_RATE);
	}

	public Unit getExtinguishingCoefficientUnit() {
		return getUnit(EXTINGUISHING_COEFFICIENT);
	}

	public Unit getHRRPUAUnit() {
		return getUnit(HRRPUA);
	}

	public Unit getHRRPUVUnit() {
		return getUnit(HRRPUV);
	}

	public Unit getSurfaceDensityUnit() {
		return getUnit(SURFACE_DENSITY);
	}

	public Unit getVolumeFluxUnit() {
		return getUnit(VOLUME_FLUX);
	}

	public Unit getMixFracUnit() {
		return getUnit(MIXTURE_FRACTION);
	}

	public Unit getKappa0Unit() {
		return getUnit(KAPPA0);
	}

	public Unit getObscurationUnit() {
		return getUnit(OBSCURATION);
	}

	public Unit getMassFlowrateUnit() {
		return getUnit(MASS_FLOW_RATE);
	}

	public Unit getVolumeFlowrateUnit() {
		return getUnit(VOLUME_FLOW_RATE);
	}

	public Unit getUnitlessUnit() {
		return getUnit(UNITLESS);
	}

	public Unit getConcentrationUnit() {
		return getUnit(CONCENTRATION);
	}
	
	public Unit getViscosityUnit() {
		return getUnit(VISCOSITY);
	}
	// Lennard Jones coefficient sigma of the species
	public Unit getLJSigmaUnit() {
		return getUnit(LJ_SIGMA);
	}
	// Lennard Jones coefficient epsilon/k of the species
	public Unit getLJEpsilonKUnit() {
		return getUnit(LJ_EPSILONK);
	}

	public Unit getHeatFlux() {
		// From this getter onward most names drop the Unit suffix, but they still return the Unit
		// for their key and not a value.
		return getUnit(HEAT_FLUX);
	}

	public Unit getMLRPUA() {
		return getUnit(MLRPUA);
	}

	public Unit getHeatOfVaporization() {
		return getUnit(HEAT_OF_VAPORIZATION);
	}

	public Unit getHeatOfReaction() {
		return getUnit(HEAT_OF_REACTION);
	}

	public Unit getHeatOfCombustion() {
		return getUnit(HEAT_OF_COMBUSTION);
	}

	public Unit getActivationEnergy() {
		return getUnit(ACTIVATION_ENERGY);
	}

	public Unit getReacRate() {
		// Resolves REAC_REF_RATE. REAC_PRE_EXP_FACTOR has no getter of its own.
		return getUnit(REAC_REF_RATE);
	}

	public Unit getMassExtinctionCoeff() {
		return getUnit(MASS_EXTINCTION_COEFFICIENT);
	}

	public Unit getDropletDensity() {
		return getUnit(DROPLET_DENSITY);
	}

	public Unit getMomentOfInertia() {
		return getUnit(MOMENT_OF_INERTIA);
	}

	public Unit getForce() {
		return getUnit(FORCE);
	}

	public Unit getAgentInsertRate() {
		return getUnit(AGENT_INSERT_RATE);
	}

	public Unit getHeatExchangeRate() {
		return getUnit(HEAT_EXCHANGE_RATE);
	}

	public Unit getMass() {
		return getUnit(MASS);
	}

	public Unit getArea() {
		return getUnit(AREA);
	}

	public Unit getEnthalpyUnit() {
		return getUnit(ENTHALPY);
	}

	public Unit getSpecEnthalpyUnit() {
		return getUnit(SPECIFIC_ENTHALPY);
	}

	public Unit getEnthalpyOfFormation() {
		return getUnit(ENTHALPY_OF_FORMATION);
	}

	//}}}
	//-----------------------------------------------
	//{{{ Static Methods

	public static IUnitSrc getSource(int unit) {
		// Builds a new IUnitSrc on each call without caching it, and passes the key through
		// without checking it against the constants above.
		return new PyroUnitSrc(unit);
	}

	//}}}
	//-----------------------------------------------

}
