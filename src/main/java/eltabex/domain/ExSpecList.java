/*
 * Holds a model's gas species as a composite of ExSpec objects and supplies a static catalogue of
 * predefined species built from the Predefined enum. The static block fills PREDEFINED in enum
 * order, then the RadCal surrogate names and the lumped air and product component lists.
 * isImplicitSpecies, addAirSpecs, addProductSpecs and shouldRenderExplicit all consult those
 * lists. A default fuel is found by type in the flattened list or created under a generated name.
 * Names recorded in d_reacDefAlias let get and find fall back to that fuel when no species of that
 * name is stored.
 */
package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.NameGenerator;

public class ExSpecList extends Composite<ExSpec> {

	static final long serialVersionUID = 1L;
	public static final String[] RADCAL_SPECS;
	public static final Map<String,ExSpec> PREDEFINED 		= new LinkedHashMap<>(); 
	public static final List<String> LUMPED_AIR_COMPS 		= new ArrayList<>();
	public static final List<String> LUMPED_PRODUCT_COMPS 	= new ArrayList<>();
	/**
	 * Names that get and find resolve to the default fuel when no stored species has that name;
	 * within this class entries are only added, never removed.
	 */
	private Collection<String> d_reacDefAlias 				= new ArrayList<>();
	
	// species names usable as RadCal surrogates
	public static final String RC_CARBON_DIOXIDE 	= "CARBON DIOXIDE";
	public static final String RC_CARBON_MONOXIDE 	= "CARBON MONOXIDE";
	public static final String RC_ETHANE 			= "ETHANE";
	public static final String RC_ETHYLENE 			= "ETHYLENE";
	public static final String RC_MMA 				= "MMA";
	public static final String RC_METHANE 			= "METHANE";
	public static final String RC_METHANOL 			= "METHANOL";
	public static final String RC_N_HEPTANE 		= "N-HEPTANE";
	public static final String RC_PROPANE 			= "PROPANE";
	public static final String RC_PROPYLENE 		= "PROPYLENE";
	public static final String RC_SOOT 				= "SOOT";
	public static final String RC_TOLUENE 			= "TOLUENE";
	public static final String RC_WATER_VAPOR 		= "WATER VAPOR";
	
	static {
		
		// The enum constants are built before this loop runs, so each entry's spec already exists.
		// The LinkedHashMap keeps enum order, which getAllNamedSpecs preserves and
		// getPredefinedSpeciesNamesFree discards by sorting.
		for (Predefined p : Predefined.values()) {
			PREDEFINED.put(p.spec.getName(), p.spec);
		}
		RADCAL_SPECS = new String[] { 
			RC_CARBON_DIOXIDE, RC_CARBON_MONOXIDE, RC_ETHANE, RC_ETHYLENE, RC_MMA, RC_METHANE, 
			RC_METHANOL, RC_N_HEPTANE, RC_PROPANE, RC_PROPYLENE, RC_SOOT, RC_TOLUENE, RC_WATER_VAPOR 
		};
		// CARBON DIOXIDE, WATER VAPOR and NITROGEN are put in both lumped lists, so one name can
		// count as both an air and a product component.
		LUMPED_AIR_COMPS.add(Predefined.NITROGEN.getName());
		LUMPED_AIR_COMPS.add(Predefined.OXYGEN.getName());
		LUMPED_AIR_COMPS.add(Predefined.CARBON_DIOXIDE.getName());
		LUMPED_AIR_COMPS.add(Predefined.WATER_VAPOR.getName());
		LUMPED_PRODUCT_COMPS.add(Predefined.CARBON_DIOXIDE.getName());
		LUMPED_PRODUCT_COMPS.add(Predefined.WATER_VAPOR.getName());
		LUMPED_PRODUCT_COMPS.add(Predefined.CARBON_MONOXIDE.getName());
		LUMPED_PRODUCT_COMPS.add(Predefined.SOOT.getName());	
		LUMPED_PRODUCT_COMPS.add(Predefined.NITROGEN.getName());
	}
	
	public enum Predefined {
		AIR(					"AIR", 					0,			3.711,		78.6,		"air", 		false),
		PRODUCTS(				"PRODUCTS", 			0,			0,			0,			"products", false),
		ACETONE(				"ACETONE",				58.07914,	4.6,		560.2,		"C3H6O",	true),
		ACETYLENE(				"ACETYLENE",			26.03728,	4.033,		231.8,		"C2H2",		false),
		ACROLEIN(				"ACROLEIN", 			56.03728,	4.549,		576.7,		"C3H4O",	true),
		ARGON(					"ARGON", 				39.948, 	3.42,		124.0,		"Ar",		true),
		BENZENE(				"BENZENE",				78.11184,	5.349,		412.3,		"C6H6",		true),
		BUTANE(					"BUTANE",				58.1222,	4.687,		531.4,		"C4H10",	true),
		CARBON(					"CARBON",				12.0107,	2.84,		74.8,		"C",		false),
		CARBON_DIOXIDE(			"CARBON DIOXIDE", 		44.0095, 	3.941,		195.2,		"CO2",		false),
		CARBON_MONOXIDE(		"CARBON MONOXIDE", 		28.0101, 	3.69,		91.7,		"CO",		true),
		DODECANE(				"DODECANE",				170.33484,	4.701,		205.78,		"C12H26",	true),
		ETHANE(					"ETHANE",				30.06904,	4.443,		215.7,		"C2H6",		true),
		ETHANOL(				"ETHANOL", 				46.06844,	4.53,		362.6,		"C2H5OH",	true),
		ETHYLENE(				"ETHYLENE", 			28.05316,	4.163,		224.7,		"C2H4",		true),
		FORMALDEHYDE(			"FORMALDEHYDE", 		30.06904,	3.626,		481.8,		"CH2O",		true),
		HELIUM(					"HELIUM", 				4.002602, 	2.551,		10.22,		"He",		true),		
		HYDROGEN(				"HYDROGEN", 			2.02699,	2.827,		59.7,		"H2",		true),
		HYDROGEN_A(				"HYDROGEN ATOM", 		1.00794, 	2.31,		123.6,		"H",		false),
		HYDROGEN_BROMIDE(		"HYDROGEN BROMIDE", 	80.91194, 	3.353,		449.0,		"HBr",		true),
		HYDROGEN_CHLORIDE(		"HYDROGEN CHLORIDE", 	36.46094, 	3.339,		344.7,		"HCl",		true),
		HYDROGEN_CYANIDE(		"HYDROGEN CYANIDE", 	27.02534, 	3.63,		569.1,		"HCN",		true),
		HYDROGEN_FLOURIDE(		"HYDROGEN FLOURIDE", 	20.006343, 	3.148,		330,		"HF",		true),
		HYDROGEN_PEROXIDE(		"HYDROGEN PEROXIDE",	34.01468, 	3.02,		106.5,		"H2O2",		true),
		HYDROPEROXY_RADICAL(	"HYDROPEROXY RADICAL",	33.00674, 	3.02,		106.5,		"HO2",		false),
		HYDROXYL_RADICAL(		"HYDROXYL RADICAL", 	17.00734, 	2.66,		92.1,		"OH",		false),
		ISOPROPANOL(			"ISOPROPANOL", 			60.09502, 	4.549,		576.7,		"C3H7OH",	true),
		METHANE(				"METHANE",				16.04246,	3.758,		148.6,		"CH4", 		true),
		METHANOL(				"METHANOL", 			32.04186,	3.626,		481.8,		"CH3OH",	true),
		N_DECANE(				"N-DECANE", 			142.28168,	5.233,		226.46,		"C10H22", 	false),
		N_HEPTANE(				"N-HEPTANE", 			100.20194,	4.701,		205.75, 	"C7H16", 	true),
		N_HEXANE(				"N-HEXANE", 			86.17536, 	4.524,		199.41,  	"C6H14", 	true),
		N_OCTANE(				"N-OCTANE", 			114.22852, 	4.892,		231.16,  	"C8H18", 	true),		
		NITRIC_OXIDE(			"NITRIC OXIDE",			44.0128,	3.492,		116.7,		"NO",		true),
		NITROGEN(				"NITROGEN", 			28.0134, 	3.798,		71.4,		"N2", 		true),
		NITROGEN_A(				"NITROGEN ATOM", 		14.0067, 	2.66,		92.1,		"N", 		false),
		NITROGEN_DIOXIDE(		"NITROGEN DIOXIDE", 	46.055, 	3.992,		204.88,		"NO2", 		true),
		NITROUS_OXIDE(			"NITROUS OXIDE", 		44.0128, 	3.828,		232.4,		"N2O", 		true),
		OXYGEN(					"OXYGEN", 				31.9988, 	3.467,		106.7, 		"O2", 		true),
		OXYGEN_A(				"OXYGEN ATOM", 			15.9994, 	2.66,		92.1, 		"O", 		false),
		PROPANE(				"PROPANE",				44.0128,	5.118,		237.1,		"C3H8", 	true),
		PROPYLENE(				"PROPYLENE",			42.07974,	4.678,		298.9,		"C3H6", 	true),	
		SOOT(					"SOOT",					12.0107,	3.798,		71.4,		"C",		false),
		SULFUR_DIOXIDE(			"SULFUR DIOXIDE",		64.0638,	4.112,		335.4,		"SO2",		true),
		SULFUR_HEXAFLUORIDE(	"SULFUR HEXAFLUORIDE",	146.055419,	5.128,		146,		"SF6",		false),
		TOLUENE(				"TOLUENE",				92.13842,	5.698,		480.0,		"C6H5CH3",	true),		
		WATER_VAPOR(			"WATER VAPOR", 			18.01528, 	2.641,		809.1,		"H2O", 		true);
		
		public final ExSpec spec;	
		
		/**
		 * Only the name, molecular weight in g/mol and formula reach the spec, and every spec
		 * starts with type 0. AIR gets neither weight nor formula, while PRODUCTS gets 0 g/mol and
		 * the formula "products".
		 */
		private Predefined(String name, double mw, double sigma, double eps, String fla, boolean h) {
			spec = new ExSpec(name, 0);
			if (!name.equals("AIR")) {
				spec.setMolecularWeight(new UnitDouble(mw, SI.GRAM.divide(SI.MOLE)) );
				spec.setChemFormula(fla);			
			}
		}

		public String getName() {
			return spec.getName();
		}
	}
	
	/**
	 * Uses the localized text for "Species" as the list name.
	 */
	public ExSpecList() {
		this(Intl.intl("Species"));
	}

	public ExSpecList(String name) {
		super(name, ExSpec.class);
	}
		
	/**
	 * Starts from every predefined name, drops each one already used by a species anywhere in the
	 * flattened tree, then sorts alphabetically. For example, a list holding OXYGEN and a custom
	 * FUEL yields every predefined name except OXYGEN.
	 */
	public List<String> getPredefinedSpeciesNamesFree() {
		List<String> names = new ArrayList<>(PREDEFINED.keySet());
		
		for (ExSpec s : flatten()) {
			String name = s.getName();
			if (names.contains(name)) {				
				names.remove(name);				
			}
		}
		Collections.sort(names);
		return names;
	}
	
	public static boolean isPredefinedSpecies(String name) {
		return PREDEFINED.containsKey(name);
	}
	
	// checks whether a species still matches its predefined definition
	public static boolean equalsPredefinedSpecies(ExSpec spec) {
		if (!isPredefinedSpecies(spec.getName())) return false;
		
		ExSpec contender = getPredefinedSpecies(spec.getName());
				
		// Mass fraction is compared with == and the other three values with equals, so a change to
		// any of getMolecularWeight, getMassFrac0, getPrimParams or getCustomFDSProps makes this
		// false.
		return 	spec.getMolecularWeight().equals(contender.getMolecularWeight()) && 
				(spec.getMassFrac0() == contender.getMassFrac0()) && 
				spec.getPrimParams().equals(contender.getPrimParams()) && 
				spec.getCustomFDSProps().equals(contender.getCustomFDSProps());		
	}
	
	public static boolean isImplicitSpecies(String name) {

		// True for AIR, PRODUCTS or any lumped component: OXYGEN and SOOT return true, METHANE
		// returns false.
		return (name.equals("AIR") || name.equals("PRODUCTS") || 
				LUMPED_AIR_COMPS.contains(name) || 
				LUMPED_PRODUCT_COMPS.contains(name));	
	}

	// only call if you're sure it's predefined 
	public static ExSpec getPredefinedSpecies(String name) {
		// The assert only runs with assertions enabled; otherwise an unknown name gets null back
		// from the map.
		assert isPredefinedSpecies(name);
		return PREDEFINED.get(name);
	}

	public static String[] getRadCalSurrogates() {
		return RADCAL_SPECS;
	}
	
	public static boolean isRadCalSpecies(String name) {
		// A case-sensitive linear scan: "SOOT" matches but "soot" does not.
		for (String str : RADCAL_SPECS) {
			if (name.equals(str)) return true;
		}
		return false;
	}
	
	public List<ExSpec> getAllNamedSpecs() {
		// User species come first in flatten order; predefined entries are then appended in enum
		// order, with ExSpec.equals deciding which are already present.
		List<ExSpec> specs = new ArrayList<>(flatten());
		Collection<ExSpec> predefs = PREDEFINED.values();		
		for (ExSpec spec : predefs) {
			// skip predefined species already present in the list
			if (!specs.contains(spec)) specs.add(spec);
		}
		return specs;
	}

	public ExSpec getDefaultFuel() {
		// Returns the first species in flatten order whose type is 4, or null when none has that
		// type.
		for (ExSpec spec : flatten()) {
			if (spec.getType() == 4) return spec;
		}
		return null;
	}
	
	public static ExSpec getDefaultFuel(boolean recordExplicit) {
		// Works on the application mediator's list and name generator rather than on any
		// particular instance.
		PyroMod mod = EltaBex.getApp().getMediator();
		return getDefaultFuel(mod.getExSpecList(), mod.getNames(ExSpec.class), recordExplicit);
	}

	
	public static ExSpec getDefaultFuel(ExSpecList list, NameGenerator gen, boolean recordExplicit) {
		// When no fuel exists, a new type-4 spec is built under a name the generator derives from
		// the base REAC_FUEL.
		if (list.getDefaultFuel() != null) return list.getDefaultFuel();
		
		String name = gen.generateValidName("REAC_FUEL");
		ExSpec spec = new ExSpec(name, 4);
		// Only with recordExplicit is the new fuel added and its name recorded as an alias.
		// Otherwise the list never holds the returned spec, so the next call creates another one.
		if (recordExplicit) {
			list.add(spec);
			list.setReacDefaultAlias(name);
		}
		
		return spec;		
	}
	
	public void setReacDefaultAlias(String name) {
		d_reacDefAlias.add(name);
	}
	
	public boolean isReacDefaultAlias(String name) {
		return d_reacDefAlias.contains(name);
	}
	
	@Override 
	public ExSpec get(String name) {
		// The fallback goes through the static getDefaultFuel(true), so it reads, and when no fuel
		// exists adds to, the mediator's list rather than this instance.
		ExSpec s = super.get(name);
		if (s == null && isReacDefaultAlias(name)) {
			return getDefaultFuel(true);
		}
		return s;
	}
	
	public void addDefaults() {
		// The defaults are the implicit air and product species.
		addImplicitSpecs();
	}
	
	public Collection<ExSpec> getInitialFractions() {
		Collection<ExSpec> specs = new ArrayList<>();
		// Only strictly positive initial mass fractions count, so a species at zero is left out.
		for (ExSpec spec : flatten()) {
			if (spec.getMassFrac0() > 0) specs.add(spec);
		}
		return specs;
	}
	
	public void addImplicitSpecs() {
		addAirSpecs();
		addProductSpecs();
	}
	
	public void addAirSpecs() {
		// Each addDefault call receives a new ExSpec built from the shared predefined instance, so
		// the PREDEFINED entries themselves are never placed in the list.
		addDefault(new ExSpec(getPredefinedSpecies("AIR")));

		for (String comp : LUMPED_AIR_COMPS) {
			addDefault(new ExSpec(getPredefinedSpecies(comp)));
		}
	}
			
	public void addProductSpecs() {
		// addAirSpecs has already offered CARBON DIOXIDE, WATER VAPOR and NITROGEN to addDefault,
		// so addImplicitSpecs passes them twice; addDefault decides how repeats are handled.
		addDefault(new ExSpec(getPredefinedSpecies("PRODUCTS")));

		for (String comp : LUMPED_PRODUCT_COMPS) {
			addDefault(new ExSpec(getPredefinedSpecies(comp)));
		}	
	}

	// unedited implicit species are left out of the output unless forced
	public static boolean shouldRenderExplicit(ExSpec spec, boolean isProduct, boolean isStrict) {
		
		// Forced species are always written, even in strict mode.
		if (spec.isForceWrite()) return true;
				
		// Non-strict mode hides unedited lumped components: for a product list it hides names in
		// either lumped list, otherwise only air components. For example, an unedited OXYGEN with
		// isProduct false returns false here, but SOOT with isProduct false falls through and
		// returns true.
		if (!isStrict) {
			
			if (isProduct && (LUMPED_AIR_COMPS.contains(spec.getName()) || 
							  LUMPED_PRODUCT_COMPS.contains(spec.getName()))) {
				if (equalsPredefinedSpecies(spec)) {
					return false;
				}
			}
			else if (LUMPED_AIR_COMPS.contains(spec.getName()) && equalsPredefinedSpecies(spec) ) {
				return false;
			}
		}

		// Applies in strict mode too: unedited AIR is always hidden, and unedited PRODUCTS only
		// when isProduct is true, because && binds tighter than || here.
		if (((isProduct && spec.getName().equals("PRODUCTS") || spec.getName().equals("AIR"))) && equalsPredefinedSpecies(spec)) { 
			return false;
		}
		
		return true;
	}
	
	// falls back to the default fuel for names registered as default reaction fuel aliases
	@Override
	public <T extends IPyroObject> T find(String name, Class<T> type, boolean recurse) {

		T result = super.find(name, type, recurse);
		// The alias fallback is used only when the requested type is ExSpec or a supertype.
		// getDefaultFuel(false) reads the mediator's list and, when it has no fuel, returns an
		// unrecorded new spec.
		if (result == null && type.isAssignableFrom(ExSpec.class)) {
			if (isReacDefaultAlias(name)) 	result = (T) getDefaultFuel(false);
		}
		return result;
		
	}
	
	// makes sure the alias list exists for data saved without it
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		
		// Field initializers do not run when a Serializable object is read, so the field is null
		// at this point. defaultReadObject then overwrites it if the stream holds one; otherwise
		// REAC_FUEL stays as the only alias.
		if (d_reacDefAlias == null) {
			d_reacDefAlias = new ArrayList<>();
			d_reacDefAlias.add("REAC_FUEL");
		}
		
		in.defaultReadObject();
		
	}
	
}
