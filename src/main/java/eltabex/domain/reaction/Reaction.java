/*
 * Holds the settings of one combustion reaction: fuel species, fuel composition, combustion
 * parameters, product yields and energy release, plus FYI text and one set of custom properties
 * under the type "REAC". The constructor fills defaults mostly through the setters. Auto-ignition
 * temperature, heat of combustion and radiative fraction are Variants that start as the default of
 * a shared VariantProfile; their UnitDouble setters always replace them with a constant variant.
 * Among the setters here only setActive, setFYI, setCustomFDSProps and imprint call changedEvt.
 * The fuel is reported as a required dependency and swapped through taskReplaceDep.
 */
package eltabex.domain.reaction;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public class Reaction extends NamedPyroObject implements Serializable,
		ICustomFDSPropsContainer, IDirectDependent {
	static final long serialVersionUID = 1L;

	/**
	 * Each profile pairs a default choice with a constant one; the number passed to ConstProfile
	 * matches the PROF tag noted at the field that uses the profile, e.g. 48 for heat of
	 * combustion.
	 */
	public static final VariantProfile AUTO_IGNIT_PROF = new VariantProfile(
			new DefaultProfile(Intl.intl("Default")), new ConstProfile(Intl
					.intl("Constant"), 1, null));

	public static final VariantProfile HEAT_OF_COMB_PROF = new VariantProfile(
			new DefaultProfile(Intl.intl("Default")), new ConstProfile(Intl
					.intl("Constant"), 48, null));

	public static final VariantProfile HRRPUA_PROF = new VariantProfile(
			new DefaultProfile(Intl.intl("Default")), new ConstProfile(Intl
					.intl("Constant"), 22, null));

	public static final VariantProfile HRRPUV_PROF = new VariantProfile(
			new DefaultProfile(Intl.intl("Default")), new ConstProfile(Intl
					.intl("Constant"), 25, null));

	/**
	 * Unlike the other profiles, this constant carries a value of .35 built with SIUS.newud,
	 * instead of null.
	 */
	public static final VariantProfile RADIATIVE_FRAC_PROF = new VariantProfile(
			new DefaultProfile(Intl.intl("Default")), new ConstProfile(Intl
					.intl("Constant"), 28, SIUS.newud(.35,
					28)));

	/**
	 * May be null; getFYI then returns an empty string.
	 */
	private String d_fyi;
	/**
	 * Each reaction keeps its own active flag; ReactionList reads and sets it to pick the active
	 * reaction.
	 */
	private boolean d_active;
	private boolean d_isPredefined;

	// General
	private ExSpec d_fuel;

	// Fuel Composition
	private double d_H;
	private double d_C;
	private double d_O;
	private double d_N;
	private UnitDouble d_ambMassFracO2;
	private UnitDouble d_ambMassFracCO2;

	// Combustion Parameters
	private boolean d_suppression;
	private Variant d_autoIgnitionTemp;
	private UnitDouble d_critFlameTemp;
	private UnitDouble d_hrrpuaSheet; // PROF 22
	private UnitDouble d_hrrpuvAvg; // PROF 25

	// Products
	private double d_coYield;
	private double d_sootYield;

	// Energy Release
	private EnergyRelease d_energyType;
	private UnitDouble d_epumo2;
	private Variant d_heatOfCombustion; // PROF 48
	private boolean d_ideal;
	private Variant d_radiativeFraction;
	private double d_sootHFraction;

	private CustomFDSProps d_customFDSProps;

	public Reaction(String name) {
		this(name, false);
	}

	public Reaction(String name, boolean isPredefined) {
		super(name);

		// Set only here; no setter changes it later.
		d_isPredefined = isPredefined;

		// General
		this.setFuel(null);

		// Fuel Composition
		this.setFuelComp(0, 0, 0, 0);

		// Combustion Parameters
		this.setSuppression(true);
		this.setCritFlameTemp(new UnitDouble(1327, SI.CELSIUS));
		// Variant fields take their profile's default directly, because the setters can only build
		// constants.
		d_autoIgnitionTemp = AUTO_IGNIT_PROF.getDefault(); // PROF 1

		// Defaults are 200 kW/m² for HRRPUA and 2500 kW/m³ for HRRPUV.
		this.setHrrpuaSheet(new UnitDouble(200, SI.KILO(SI.WATT).divide(SI
				.METER.pow(2)))); // PROF 22
		this.setHrrpuvAvg(new UnitDouble(2500, SI.KILO(SI.WATT).divide(SI.METER
				.pow(3)))); // PROF 25

		// Products
		this.setYields(0, 0);

		// Energy Release
		this.setEpumo2(new UnitDouble(13100, SI.KILO(SI.JOULE).divide(
				SI.KILOGRAM)));
		// The energy type starts as EPUMO2 with 13100 kJ/kg, while the heat of combustion keeps
		// the profile default.
		d_heatOfCombustion = HEAT_OF_COMB_PROF.getDefault(); // PROF 48
		this.setEnergyType(EnergyRelease.EPUMO2);
		this.setIdeal(false);

		this.setSootHFraction(.1);
		d_radiativeFraction = RADIATIVE_FRAC_PROF.getDefault(); // PROF 28

		// Starts with CustomFDSProps.EMPTY, so getCustomFDSProps never returns null unless a
		// caller sets null.
		d_customFDSProps = CustomFDSProps.EMPTY;
	}

	public boolean isFirst(ReactionList list) {
		// True when the flattened list is empty or holds exactly this reaction: a list of {this}
		// gives true, {this, other} gives false. flatten() may run up to three times here.
		return list.flatten().isEmpty() || (list.flatten().size() == 1
				&& list.flatten().iterator().next() == this);
	}

	public void getCustomFDSTypes(Collection<String> typesToFill) {
		// Only "REAC" is reported, and getCustomFDSProps and setCustomFDSProps ignore the type
		// argument and use the single stored set.
		typesToFill.add("REAC");
	}

	public CustomFDSProps getCustomFDSProps(String type) {
		return d_customFDSProps;
	}

	public void setCustomFDSProps(String type, CustomFDSProps props) {
		d_customFDSProps = props;
		changedEvt();
	}

	public String getFYI() {
		return (d_fyi == null ? "" : d_fyi);
	}

	public void setFYI(String fyi) {
		d_fyi = fyi;
		changedEvt();
	}

	@Override
	public boolean equals(Object that) {
		// Beyond super.equals, only the custom properties are compared; the fuel, composition and
		// combustion fields of this class play no part.
		if (!(that instanceof Reaction))
			return false;
		Reaction t = (Reaction) that;
		return super.equals(that)
				&& this.d_customFDSProps.equals(t.d_customFDSProps);
	}

	/**
	 * Copies the custom properties from {@code that} onto this reaction.
	 */
	public void imprint(Reaction that) {
		// Takes the same CustomFDSProps reference, so both reactions share one object afterward.
		this.d_customFDSProps = that.d_customFDSProps;
		changedEvt();
	}

	public boolean isActive() {
		return d_active;
	}

	public void setActive(boolean value) {
		d_active = value;
		changedEvt();
	}

	public boolean isPredefined() {
		return d_isPredefined;
	}

	// General //
	public ExSpec getFuel() {
		return d_fuel;
	}

	public void setFuel(ExSpec fuel) {
		d_fuel = fuel;
	}

	public void setFuelComp(double H, double C, double O, double N) {
		this.setH(H);
		this.setC(C);
		this.setO(O);
		this.setN(N);
	}

	public double getH() {
		return d_H;
	}

	public void setH(double H) {
		d_H = H;
	}

	public double getC() {
		return d_C;
	}

	public void setC(double C) {
		d_C = C;
	}

	public double getO() {
		return d_O;
	}

	public void setO(double o) {
		d_O = o;
	}

	public double getN() {
		return d_N;
	}

	public void setN(double n) {
		d_N = n;
	}

	// Combustion Parameters //
	public boolean allowSuppression() {
		return d_suppression;
	}

	public void setSuppression(boolean allow) {
		d_suppression = allow;
	}

	public Variant getAutoIgnitionTemp() {
		return d_autoIgnitionTemp;
	}

	public void setAutoIgnitionTemp(UnitDouble degC) {
		// won't use variant
		d_autoIgnitionTemp = Variant.constant(degC);
	}

	public UnitDouble getCritFlameTemp() {
		return d_critFlameTemp;
	}

	public void setCritFlameTemp(UnitDouble degC) {
		d_critFlameTemp = degC;
	}

	public UnitDouble getHrrpuaSheet() {
		return d_hrrpuaSheet;
	}

	public void setHrrpuaSheet(UnitDouble d_hrrpuaSheet) {
		this.d_hrrpuaSheet = d_hrrpuaSheet;
	}

	public UnitDouble getHrrpuvAvg() {
		return d_hrrpuvAvg;
	}

	public void setHrrpuvAvg(UnitDouble d_hrrpuvAvg) {
		this.d_hrrpuvAvg = d_hrrpuvAvg;
	}

	/**
	 * Can be Variant.
	 */
	public Variant getRadiativeFraction() {
		return d_radiativeFraction;
	}

	/**
	 * @param frac
	 *            null ok
	 */
	public void setRadiativeFraction(UnitDouble frac) {
		// Null resets the value to the profile's default variant; a non-null value becomes a
		// constant variant.
		if (frac == null) {
			d_radiativeFraction = RADIATIVE_FRAC_PROF.getDefault();
		} else {
			// won't use variant
			d_radiativeFraction = Variant.constant(frac);
		}
	}

	// Products //
	public void setYields(double CO, double soot) // CO, soot
	{
		this.setCOYield(CO);
		this.setSootYield(soot);
	}

	public double getCOYield() {
		return d_coYield;
	}

	public void setCOYield(double co) {
		d_coYield = co;
	}

	public double getSootYield() {
		return d_sootYield;
	}

	public void setSootYield(double soot) {
		d_sootYield = soot;
	}

	public double getSootHFraction() {
		return d_sootHFraction;
	}

	public void setSootHFraction(double frac) {
		d_sootHFraction = frac;
	}

	// Energy Release //
	public static enum EnergyRelease {
		EPUMO2, HEAT_OF_COMBUSTION
	}

	public EnergyRelease getEnergyType() {
		return d_energyType;
	}

	public void setEnergyType(EnergyRelease poop) {
		d_energyType = poop;
	}

	public UnitDouble getEpumo2() {
		return d_epumo2;
	}

	public void setEpumo2(UnitDouble epumo2) {
		d_epumo2 = epumo2;
	}

	public Variant getHeatOfCombustion() {
		return d_heatOfCombustion;
	}

	public void setHeatOfCombustion(UnitDouble hoc) {
		// won't use variant
		d_heatOfCombustion = Variant.constant(hoc);
	}

	public boolean isIdeal() {
		return d_ideal;
	}

	public void setIdeal(boolean ideal) {
		d_ideal = ideal;
	}

	@Override
	public void takeDepSnapshot(DepList d) {
		// The fuel is reported as REQUIRED; the constructor leaves it null until setFuel is
		// called.
		d.add(DLink.REQUIRED, d_fuel);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old,
			Set<T> into) {
		// Candidates are filtered only when the old object is an ExSpec; other types leave the set
		// untouched.
		if (old instanceof ExSpec) {
			Util.keepIfNullOr(into, ExSpec.class);
		}
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject neu) {
		if (old instanceof ExSpec) {
			return new AReplaceRefTask<ExSpec>(old, neu) {
				protected void set(ExSpec obj) {
					// Replacing the fuel with null falls back to ExSpecList.getDefaultFuel(true)
					// instead of leaving the reaction without a fuel.
					if (obj == null) {
						Reaction.this.setFuel(ExSpecList.getDefaultFuel(true));
					} else {
						Reaction.this.setFuel(obj);
					}
				}
			};
		}
		// No replacement task exists for non-ExSpec dependencies.
		return null;
	}

	public Task taskUpdateDep(IPyroObject dep, Collection<Object> extra) {
		// Dependency updates need no work, so the shared empty task is returned.
		return EmptyTask.INSTANCE;
	}

	@Override
	public String toString() {
		// A missing fuel prints as "null" so toString never throws on it.
		String fuelName = (d_fuel == null) ? "null" : d_fuel.getName();
		return String.format("%s[name=%s,active=%s,predefined=%s,fuel=%s]",
				getClass().getSimpleName(), getName(), isActive(),
				isPredefined(), fuelName);
	}

}
