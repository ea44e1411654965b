/*
 * Models one species: its type code, how its molecular weight was given (number or chemical
 * formula), an ordered map of component species with fractions, custom SPEC properties and a
 * nested PrimitiveParams with physical property values. Setters on both classes call changedEvt;
 * PrimitiveParams forwards its events to the owning spec held in d_spec. On deserialization
 * readObject runs first, relinking the params to this spec and normalising the composition map;
 * readResolve then fixes the weight type and, for static instances, hands back the predefined
 * species of the same name. The dependency methods expose each component as a weak link and allow
 * a component to be replaced only by removing it, through an undoable task.
 */
package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Equality checks name, FYI, molecular weight, initial mass fraction, primitive params,
 * composition and custom props; type, formula and weight type are not part of equals, and hashCode
 * is the superclass's.
 */
public class ExSpec extends NamedPyroObject implements Serializable, Cloneable,
		ICustomFDSPropsContainer, IDirectDependent
{

	static final long serialVersionUID = 1;

	/**
	 * Values stored in d_type. Besides the named checks, compareTo falls back to their numeric
	 * order, so for non-background species TYPE_LUMPED_MASS (2) sorts before TYPE_REAC_FUEL (4).
	 */
	public static final int TYPE_PREDEFINED = 0;
	public static final int TYPE_PRIMITIVE = 1;
	public static final int TYPE_LUMPED_MASS = 2;
	public static final int TYPE_LUMPED_VOLUME = 3;
	public static final int TYPE_REAC_FUEL = 4; 

	/**
	 * Set by setMolecularWeight (1 when the value is positive, 0 otherwise), by setChemFormula (2
	 * for a non-empty formula) and directly by setWtType.
	 */
	public static final int WT_NO_WEIGHT_SET = 0;
	public static final int WT_MOL_WEIGHT_SET = 1;
	public static final int WT_FORMULA_SET = 2;

	public static final int ID_NONE = 0;

	/**
	 * Shared profiles whose getDefault() seeds PrimitiveParams. SPECHEAT_PROFILE supplies both the
	 * gas and the liquid specific heat defaults.
	 */
	public static final VariantProfile SPECHEAT_PROFILE =
			newVarProf(11, DefRampProfile.Input.HEAT, 0);

	public static final VariantProfile DIFFUSIVITY_PROFILE =
			newVarProf(27, DefRampProfile.Input.TIME, 0);

	public static final VariantProfile VISCOSITY_PROFILE =
			newVarProf(41, DefRampProfile.Input.TIME, 0);

	///////////////// instance data ////////////////////////
	private String d_fyi;
	private int d_type;
	private boolean d_isStatic;
	private UnitDouble d_molWt; // defaults to 29
	private double d_massFrac0;
	private String d_formula;
	private int d_wtType; // one of the WT_ constants: how the molecular
							// weight was set
	private Map<ExSpec, Double> d_composition;
	private PrimitiveParams d_primParams;
	private CustomFDSProps d_advancedProps;

	/////////////// static methods and things ///////////////

	// builds the default / constant / custom ramp choices for a property
	private static VariantProfile newVarProf(final int typeFDSUnit,
			final DefRampProfile.Input dvpi, final double defaultVal)
	{
		// Three choices in order: the default, a constant that starts at defaultVal in SI units
		// for typeFDSUnit, and a custom ramp over the single given input.
		return new VariantProfile(new DefaultProfile(Intl.intl("Default")),
				new ConstProfile(Intl.intl("Constant"), typeFDSUnit, SIUS
						.newud(defaultVal, typeFDSUnit)),
				new DefRampProfile(Intl.intl("Custom"), typeFDSUnit,
						new DefRampProfile.Input[] { dvpi }));
	}

	/////////////// public methods ////////////////////////////////

	public ExSpec(String name, int type) {
		this(name, type, false);
	}

	/**
	 * A new spec starts at molecular weight 29 in the SI molecular weight unit with
	 * WT_MOL_WEIGHT_SET, an empty formula and composition, and the empty custom property set.
	 */
	public ExSpec(String name, int type, boolean isStatic) {
		super(name);
		UnitSystem us = SIUS.getInstance();

		d_type = type;
		d_fyi = "";
		d_isStatic = isStatic;
		d_massFrac0 = 0.0;
		d_molWt = new UnitDouble(29.0, us.getMolecularWeightUnit());
		d_formula = "";
		d_wtType = WT_MOL_WEIGHT_SET;
		// A LinkedHashMap keeps components in insertion order; readObject converts any other map
		// type read from a stream into one.
		d_composition = new LinkedHashMap<ExSpec, Double>();
		// Passing this makes every PrimitiveParams setter raise this spec's change event.
		d_primParams = new PrimitiveParams(this);
		d_advancedProps = CustomFDSProps.EMPTY;
	}

	/**
	 * Copy constructor used by clone. The copy is never static, even when the source is, so it is
	 * not replaced by a predefined species on deserialization. setComposition runs before setType
	 * and sets the type itself. The composition map is copied from the source, not shared, and the
	 * primitive params are cloned with this spec as their owner.
	 */
	public ExSpec(ExSpec es) {
		d_isStatic = false;
		this.setName(es.getName());
		this.setFYI(es.getFYI());
		this.setMassFrac0(es.getMassFrac0());
		this.setMolecularWeight(es.getMolecularWeight());
		this.setChemFormula(es.getChemFormula());
		// Runs after setMolecularWeight and setChemFormula because both overwrite d_wtType;
		// copying last restores the source's exact value, e.g. a source with formula "H2O" but
		// WT_MOL_WEIGHT_SET would otherwise become WT_FORMULA_SET.
		this.setWtType(es.getWtType());
		this.setComposition(es.getType(), es.getComposition() == null ? null
				: new LinkedHashMap<ExSpec, Double>(es.getComposition()));
		this.setType(es.getType());
		this.setPrimParams(es.getPrimParams());
		this.setCustomFDSProps(es.getCustomFDSProps());
	}

	/**
	 * Called after readObject. A stream with no weight set but a non-empty formula is upgraded to
	 * WT_FORMULA_SET; a static instance is dropped in favour of the shared predefined species
	 * looked up by name, so references point at that object.
	 */
	private Object readResolve() throws ObjectStreamException {
		if (this.getWtType() == WT_NO_WEIGHT_SET
				&& this.getChemFormula().length() > 0) {
			this.setWtType(WT_FORMULA_SET);
		}
		if (isStaticInstance()) {
			return ExSpecList.getPredefinedSpecies(this.getName());
		} else {
			return this;
		}
	}

	public int hashCode() {
		return super.hashCode();
	}

	public boolean isStaticInstance() {
		return d_isStatic;
	}

	/**
	 * After default reading, the params' owner link is set to this object so their change events
	 * reach it. A null composition becomes an empty map, and any other map type is copied into a
	 * LinkedHashMap in its iteration order.
	 */
	private void readObject(ObjectInputStream s) throws IOException,
			ClassNotFoundException {
		s.defaultReadObject();
		d_primParams.d_spec = this;
		if (d_composition == null) {
			d_composition = new LinkedHashMap<ExSpec, Double>();
		} else if (!(d_composition instanceof LinkedHashMap<?, ?>)){
			d_composition = new LinkedHashMap<ExSpec, Double>(d_composition);
		}
	}

	public String getFYI() {
		// A null FYI reads as "", which lets equals call equals on it.
		return (d_fyi == null) ? "" : d_fyi;
	}

	public void setFYI(final String theFYI) {
		d_fyi = theFYI;
		changedEvt();
	}

	public Object clone() {
		return new ExSpec(this);
	}

	public boolean equals(Object o) {
		if (!(o instanceof ExSpec))
			return false;

		ExSpec other = (ExSpec) o;

		// The composition is compared only when this side's map is non-null; the mass fraction is
		// compared with ==.
		return getName().equals(other.getName()) && getFYI().equals(other.getFYI())
				&& getMolecularWeight().equals(other.getMolecularWeight())
				&& getMassFrac0() == other.getMassFrac0()
				&& getPrimParams().equals(other.getPrimParams())
				&& (getComposition() == null || getComposition().equals(
						other.getComposition()))
				&& getCustomFDSProps()
						.equals(other.getCustomFDSProps());
	}

	public void setType(int type) {
		d_type = type;
		changedEvt();
	}

	/**
	 * Sets type and map together with one change event. The map is stored by reference, so the
	 * caller's later edits to it show up here; the copy constructor copies first for that reason.
	 */
	public void setComposition(int type, Map<ExSpec, Double> m) {
		d_type = type;
		d_composition = m;
		changedEvt();
	}

	public Map<ExSpec, Double> getComposition() {
		return d_composition;
	}

	public int getType() {
		return d_type;
	}

	public double getMassFrac0() {
		return d_massFrac0;
	}

	public void setMassFrac0(double x) {
		d_massFrac0 = x;
		changedEvt();
	}

	public UnitDouble getMolecularWeight() {
		return d_molWt;
	}

	public void setMolecularWeight(UnitDouble ud) {
		d_molWt = ud;
		// Example: 18.0 gives WT_MOL_WEIGHT_SET; 0.0 or a negative value gives WT_NO_WEIGHT_SET.
		if (ud.getValueNoUnit() > 0.0) {
			d_wtType = WT_MOL_WEIGHT_SET;
		} else {
			d_wtType = WT_NO_WEIGHT_SET;
		}
		changedEvt();
	}

	public String getChemFormula() {
		return d_formula;
	}

	public void setChemFormula(String f) {
		d_formula = f;
		// An empty formula leaves d_wtType as it was, so clearing a formula does not switch back
		// to a molecular weight.
		if (f.length() > 0) {
			d_wtType = WT_FORMULA_SET;
		}
		changedEvt();
	}


	public int getWtType() {
		return d_wtType;
	}

	/**
	 * Unlike the other setters, this raises no change event.
	 */
	public void setWtType(int f) {
		d_wtType = f;
	}

	public void getCustomFDSTypes(Collection<String> types) {
		// Only the "SPEC" type is reported, so the getter and setter below ignore strType and use
		// one property set.
		types.add("SPEC");
	}

	public CustomFDSProps getCustomFDSProps(String strType) {
		return d_advancedProps;
	}

	public void setCustomFDSProps(String strType, CustomFDSProps props) {
		d_advancedProps = props;
		changedEvt();
	}

	public boolean isBackground() {
		// True only when BACKGROUND maps to exactly ".TRUE."; the comparison is case-sensitive, so
		// ".true." does not count.
		if (d_advancedProps.getProps().containsKey("BACKGROUND")
				&& d_advancedProps.getProps().get("BACKGROUND").equals(".TRUE.")) {
			return true;
		}
		return false;
	}

	public PrimitiveParams getPrimParams() {
		return d_primParams;
	}

	private void setPrimParams(PrimitiveParams ps) {
		// Cloning with this as owner keeps the source spec's params from being shared and sends
		// their events to this spec.
		d_primParams = ps.clone(this);
		changedEvt();
	}

	/**
	 * Sort order: background predefined or primitive species first, then other predefined, then
	 * other primitive, then a background lumped species, then the rest by type code. When both
	 * sides meet the same rule, they compare as equal.
	 */
	public int compareTo(ExSpec other) {
		// Example: a non-background lumped species against a non-background predefined one passes
		// the isFirst checks, then the other side is TYPE_PREDEFINED, so the result is 1 and the
		// predefined species sorts first.
		if (this.isFirst())
			return other.isFirst() ? 0 : -1;
		else if (other.isFirst()) 
			return 1;
		else if (this.getType() == TYPE_PREDEFINED)
			return other.getType() == TYPE_PREDEFINED ? 0 : -1;
		else if (other.getType() == TYPE_PREDEFINED)
			return 1;
		else if (this.getType() == TYPE_PRIMITIVE)
			return other.getType() == TYPE_PRIMITIVE ? 0 : -1;
		else if (other.getType() == TYPE_PRIMITIVE)
			return 1;
		else if (this.isFirstLumped()) 
			return other.isFirstLumped() ? 0 : -1;
		else if (other.isFirstLumped())
			return 1;
			
		// Reached only when neither side is predefined, primitive or a background lumped species.
		return (Integer.valueOf(this.getType()).compareTo(other.getType()));
	}

	public boolean isPrimitive() {
		return (d_type == TYPE_PRIMITIVE);
	}

	public boolean isLumped() {
		return (d_type == TYPE_LUMPED_MASS || d_type == TYPE_LUMPED_VOLUME);
	}
	
	private boolean isFirst() {
		return (d_type == TYPE_PREDEFINED || d_type == TYPE_PRIMITIVE) && isBackground();
	}
	
	private boolean isFirstLumped() {
		return (d_type == TYPE_LUMPED_MASS || d_type == TYPE_LUMPED_VOLUME) && isBackground();
	}

	/////////////// IDirectDependent implementation //////////////////
	public void takeDepSnapshot(DepList dl) {
		// Each component is recorded as a weak dependency of this spec.
		for (ExSpec child : d_composition.keySet()) {
			dl.add(DLink.WEAK, child);
		}
	}

	public <T extends IPyroObject> void removeInvalidReplacements(T orig,
			Set<T> replacements) {
		// a component can only be replaced by removing it
		Util.keepOnlyNull(replacements);
	}

	public Task taskReplaceDep(final IPyroObject orig,
			final IPyroObject replacement) {
		// Null means this spec does not hold orig, so there is nothing to replace.
		if (!d_composition.containsKey(orig))
			return null;
		// Matching removeInvalidReplacements, the task only removes orig; replacement is not used.
		// Undo puts the saved fraction back, but a LinkedHashMap appends a re-inserted key, so the
		// component moves to the end of the order.
		return new AUndoableTask() {
			private ExSpec d_spec;
			private double d_fraction;

			public void run() {
				// The removed Double is unboxed into the saved fraction for undo.
				d_fraction = d_composition.remove(orig);
				d_spec = (ExSpec) orig;
			}

			public void undo() {
				d_composition.put(d_spec, d_fraction);
			}
		};
	}

	public Task taskUpdateDep(IPyroObject dep, Collection<Object> whichProps) {
		// The shared empty task: a change to a component needs no update in this spec.
		return EmptyTask.INSTANCE;
	}

	public String toString() {
		return String.format("ExSpec[name=%s, type=%s, isStatic=%s]",
				this.getName(), d_type, d_isStatic);
	}

	/////////////// public inner classes //////////////////////////////
	public static class PrimitiveParams implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		/**
		 * Owner whose changedEvt receives every change here; reset by clone(owner) and by the
		 * owning spec's readObject.
		 */
		private ExSpec d_spec;
		private Variant d_diffusivityVar;
		private Variant d_viscosityVar;
		/**
		 * Each Lennard-Jones value is paired with a set flag; equals treats an unset value as zero
		 * through compareBoolDoublePair.
		 */
		private double d_sigmaLJ;
		private boolean d_sigmaLJSet;
		private double d_epsilonKLJ;
		private boolean d_epsilonKLJSet;
		private String d_radCalSurrogate;
		private boolean d_aerosol;
		private UnitDouble d_densitySolid;
		private UnitDouble d_conductivitySolid;
		private UnitDouble d_meanDiameter;
		private Variant d_specHeat;
		private UnitDouble d_refTemp;
		private boolean d_refTempSet;
		private Variant d_refEnthalpyVar;
		private Variant d_densityLiquidVar;
		private Variant d_specHeatLiquidVar;
		private Variant d_vapTempVar;
		private Variant d_meltTempVar;
		private Variant d_HoVaporizationVar;
		private Variant d_EoFormationVar;
		private Variant d_hvRefTempVar;

		/**
		 * Variant fields start at a default, so every isXxxSet reports false until a setter stores
		 * a non-default variant; the reference temperature starts at 25 °C with its flag off.
		 */
		public PrimitiveParams(ExSpec spec) {
			d_spec = spec;
			d_diffusivityVar = DIFFUSIVITY_PROFILE.getDefault();
			d_viscosityVar = VISCOSITY_PROFILE.getDefault();
			d_sigmaLJ = 0;
			d_sigmaLJSet = false;
			d_epsilonKLJ = 0;
			d_epsilonKLJSet = false;
			d_radCalSurrogate = "";
			d_aerosol = false;
			d_densitySolid = new UnitDouble(1800, SI.KILOGRAM.divide(SI.METER
					.pow(3)));
			d_conductivitySolid = new UnitDouble(0.26, SI.WATT.divide(SI.METER)
					.divide(SI.KELVIN));
			d_meanDiameter = new UnitDouble(1e-6, SI.METER);
			d_specHeat = SPECHEAT_PROFILE.getDefault();
			d_refTemp = new UnitDouble(25, SI.CELSIUS);
			d_refTempSet = false;
			d_refEnthalpyVar = Variant.DEFAULT;
			d_densityLiquidVar = Variant.DEFAULT;
			d_specHeatLiquidVar = SPECHEAT_PROFILE.getDefault();
			d_vapTempVar = Variant.DEFAULT;
			d_meltTempVar = Variant.DEFAULT;
			d_HoVaporizationVar = Variant.DEFAULT;
			d_EoFormationVar = Variant.DEFAULT;
			d_hvRefTempVar = Variant.DEFAULT;
		}

		public boolean equals(Object o) {
			if (!(o instanceof PrimitiveParams))
				return false;

			PrimitiveParams other = (PrimitiveParams) o;

			// The owner d_spec and the reference temperature's set flag take no part in this
			// comparison.
			return theUtil.equal(getDiffusivity(), other.getDiffusivity())
					&& theUtil.equal(getViscosity(), other.getViscosity())
					&& compareBoolDoublePair(isSigmaLJSet(), other
							.isSigmaLJSet(), getSigmaLJ(), other.getSigmaLJ())
					&& compareBoolDoublePair(isEpsilonKLJSet(), other
							.isEpsilonKLJSet(), getEpsilonKLJ(), other
							.getEpsilonKLJ())
					&& theUtil.equal(getRadCalSurrogate(), other
							.getRadCalSurrogate())
					&& theUtil.equal(isAerosol(), other.isAerosol())
					&& theUtil.equal(getDensitySolid(), other.getDensitySolid())
					&& theUtil.equal(getConductivitySolid(), other
							.getConductivitySolid())
					&& theUtil.equal(getMeanDiameter(), other.getMeanDiameter())
					&& theUtil.equal(getSpecHeat(), other.getSpecHeat())

					&& theUtil.equal(getRefTemp(), other.getRefTemp())
					&& theUtil.equal(getRefEnthalpy(), other.getRefEnthalpy())
					&& theUtil.equal(getDensityLiquid(), other
							.getDensityLiquid())
					&& theUtil.equal(getSpecHeatLiquid(), other
							.getSpecHeatLiquid())
					&& theUtil.equal(getVapTemp(), other.getVapTemp())
					&& theUtil.equal(getMeltTemp(), other.getMeltTemp())
					&& theUtil.equal(getHoVaporization(), other
							.getHoVaporization())
					&& theUtil.equal(getEoFormation(), other.getEoFormation())
					&& theUtil.equal(getHVRefTemp(), other.getHVRefTemp())

			;
		}

		// an unset value counts as zero
		public boolean compareBoolDoublePair(boolean here, boolean there,
				double d, double t) {
			// Examples: here set with 0.0 and there unset gives true; here set with 3.5 and there
			// unset gives false; both unset gives true whatever the stored values.
			if (here && there) {
				return d == t;
			} else if (here) {
				return d == 0;
			} else if (there) {
				return t == 0;
			}

			return true;
		}

		public PrimitiveParams clone(ExSpec owner) {
			PrimitiveParams pp;
			try {
				// Object.clone makes a shallow copy, so Variant and UnitDouble references are
				// shared with the source; only the owner is replaced.
				pp = (PrimitiveParams) super.clone();
				pp.d_spec = owner;
				return pp;
			} catch (CloneNotSupportedException e) {
				// The class implements Cloneable, so super.clone does not throw here; the null
				// return is reached only if it does.
				assert (false);
			}
			return null;
		}

		protected void changedEvt() {
			// Requires a non-null owner, which the constructor, clone(owner) and the spec's
			// readObject provide.
			d_spec.changedEvt();
		}

		public Variant getDiffusivity() {
			return d_diffusivityVar;
		}

		public void setDiffusivity(Variant v) {
			d_diffusivityVar = v;
			changedEvt();
		}

		public boolean isDiffusivitySet() {
			// Any choice other than the profile's default counts as set, including a constant of
			// zero.
			return ! d_diffusivityVar.isDefault();
		}

		public Variant getViscosity() {
			return d_viscosityVar;
		}

		public void setViscosity(Variant v) {
			d_viscosityVar = v;
			changedEvt();
		}

		public boolean isViscositySet() {
			return ! d_viscosityVar.isDefault();
		}

		public double getSigmaLJ() {
			return d_sigmaLJ;
		}

		public void setSigmaLJ(double x, boolean set) {
			d_sigmaLJ = x;
			d_sigmaLJSet = set;
			changedEvt();
		}

		public boolean isSigmaLJSet() {
			return d_sigmaLJSet;
		}

		public double getEpsilonKLJ() {
			return d_epsilonKLJ;
		}

		public void setEpsilonKLJ(double x, boolean set) {
			d_epsilonKLJ = x;
			d_epsilonKLJSet = set;
			changedEvt();
		}

		public boolean isEpsilonKLJSet() {
			return d_epsilonKLJSet;
		}

		public String getRadCalSurrogate() {
			return d_radCalSurrogate;
		}

		public void setRadCalSurrogate(String s) {
			d_radCalSurrogate = s;
			changedEvt();
		}

		public boolean isAerosol() {
			return d_aerosol;
		}

		public void setAerosol(boolean b) {
			d_aerosol = b;
			changedEvt();
		}

		public UnitDouble getDensitySolid() {
			return d_densitySolid;
		}

		public void setDensitySolid(UnitDouble ud) {
			d_densitySolid = ud;
			changedEvt();
		}

		public UnitDouble getConductivitySolid() {
			return d_conductivitySolid;
		}

		public void setConductivitySolid(UnitDouble ud) {
			d_conductivitySolid = ud;
			changedEvt();
		}

		public UnitDouble getMeanDiameter() {
			return d_meanDiameter;
		}

		public void setMeanDiameter(UnitDouble ud) {
			d_meanDiameter = ud;
			changedEvt();
		}

		public Variant getSpecHeat() {
			return d_specHeat;
		}

		public void setSpecHeat(Variant v) {
			d_specHeat = v;
			changedEvt();
		}

		public boolean isSpecHeatSet() {
			return ! d_specHeat.isDefault();
		}

		public UnitDouble getRefTemp() {
			return d_refTemp;
		}

		public void setRefTemp(UnitDouble ud, boolean set) {
			d_refTemp = ud;
			d_refTempSet = set;
			changedEvt();
		}

		public boolean isRefTempSet() {
			return d_refTempSet;
		}

		public Variant getRefEnthalpy() {
			return d_refEnthalpyVar;
		}

		public void setRefEnthalpy(UnitDouble ud) {
			// A null argument resets to the default variant; anything else is wrapped as a
			// constant. Unlike setSpecHeat, which accepts any Variant, setters of this form
			// produce only a constant or the default.
			if (ud != null) {
				d_refEnthalpyVar = Variant.constant(ud);
			} else {
				d_refEnthalpyVar = Variant.DEFAULT;
			}
			changedEvt();
		}

		public boolean isRefEnthalpySet() {
			return ! d_refEnthalpyVar.isDefault();
		}

		public Variant getDensityLiquid() {
			return d_densityLiquidVar;
		}

		public void setDensityLiquid(UnitDouble ud) {
			if (ud != null) {
				d_densityLiquidVar = Variant.constant(ud);
			} else {
				d_densityLiquidVar = Variant.DEFAULT;
			}
			changedEvt();
		}

		public boolean isDensityLiquidSet() {
			return ! d_densityLiquidVar.isDefault();
		}

		public Variant getSpecHeatLiquid() {
			return d_specHeatLiquidVar;
		}

		public void setSpecHeatLiquid(Variant v) {
			d_specHeatLiquidVar = v;
			changedEvt();
		}

		public boolean isSpecHeatLiquidSet() {
			return ! d_specHeatLiquidVar.isDefault();
		}

		public Variant getVapTemp() {
			return d_vapTempVar;
		}

		public void setVapTemp(UnitDouble ud) {
			if (ud != null) {
				d_vapTempVar = Variant.constant(ud);
			} else {
				d_vapTempVar = Variant.DEFAULT;
			}
			changedEvt();
		}

		public boolean isVapTempSet() {
			return ! d_vapTempVar.isDefault();
		}

		public Variant getMeltTemp() {
			return d_meltTempVar;
		}

		public void setMeltingTemp(UnitDouble ud) {
			if (ud != null) {
				d_meltTempVar = Variant.constant(ud);
			} else {
				d_meltTempVar = Variant.DEFAULT;
			}
			changedEvt();
		}

		public boolean isMeltingTempSet() {
			return ! d_meltTempVar.isDefault();
		}

		public Variant getHoVaporization() {
			return d_HoVaporizationVar;
		}

		public void setHoVaporization(UnitDouble ud) {
			if (ud != null) {
				d_HoVaporizationVar = Variant.constant(ud);
			} else {
				d_HoVaporizationVar = Variant.DEFAULT;
			}
			changedEvt();
		}

		public boolean isHoVaporizationSet() {
			return ! d_HoVaporizationVar.isDefault();
		}

		public Variant getEoFormation() {
			return d_EoFormationVar;
		}

		public void setEoFormation(UnitDouble ud) {
			if (ud != null) {
				d_EoFormationVar = Variant.constant(ud);
			} else {
				d_EoFormationVar = Variant.DEFAULT;
			}
			changedEvt();
		}

		public boolean isEoFormationSet() {
			return ! d_EoFormationVar.isDefault();
		}

		public Variant getHVRefTemp() {
			return d_hvRefTempVar;
		}

		public void setHVRefTemp(UnitDouble ud) {
			if (ud != null) {
				d_hvRefTempVar = Variant.constant(ud);
			} else {
				d_hvRefTempVar = Variant.DEFAULT;
			}
			changedEvt();
		}

		public boolean isHVRefTempSet() {
			return ! d_hvRefTempVar.isDefault();
		}
	}
}
