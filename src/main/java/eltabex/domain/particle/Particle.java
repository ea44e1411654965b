package eltabex.domain.particle;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.Variant;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * FDS particles. Particles are attached to particle droplet sources or spray nozzles, to add tracking physics to discrete objects with a defined shape, or to give the effect of falling particles or embers.
 * 
 */
public class Particle extends NamedPyroObject implements ISignalSink, ICustomFDSPropsContainer, IDirectDependent {
	static final long serialVersionUID = 1;
	
	public enum Type {
		TRACER(),
		LIQUID(),
		SOLID();
	}
	
	public enum Distribution {
		CONST(),
		ROSIN(),
		LOGNORMAL(),
		ROSINLOGNORMAL();
	}

	public enum Drag {
		/** standard high-Reynolds number drag of a sphere */
		SPHERE(),
		/** drag for a cylinder */
        CYLINDER(),
        /** for modeling particles settling through slotted ceilings */
        SCREEN(),
        /** drag determined by drag coefficient */
        COEF(),
	}
	
	// ----- fields ------------------------------------------
	
	private Type d_type;
	/** Human-readable string with miscellaneous notes. */
	private String d_fyi;
	private Output d_output;
	private IColoring d_coloring;
	private CustomFDSProps d_customFDSProps;
	private OneLogicInPin d_inPin;
	/** Surface property of the particle; may be null. */
	private Surface d_surf;
	private ExSpec d_species;
	private boolean d_isStatic;
	private Distribution d_distribution;
	/** CONST (DEFAULT) = particle diameter, constant distribution
	 *  ROSIN = SMVD (Sauter mean volume diameter), Rosin-Rammler distribution
	 *  LOGNORMAL = mean particle diameter, lognormal distribution
	 *  ROSINLOGNORMAL = SMVD, Rosin-Rammler-lognormal */
	private Variant d_medDiam; 
	/** minimum particle diameter for Rosin-Rammler or lognormal distributions */
	private UnitDouble d_minDiam; 
	/** maximum particle diameter for Rosin-Rammler or lognormal distributions */
	private UnitDouble d_maxDiam;
	/** shape factor for a lognormal particle distribution */
	private Double d_sigmaD;
	/** shape factor for a Rosin-Rammler distribution */
	private double d_gammaD;
	private Drag d_dragType;
	/** drag coefficient */
	private double d_dragCoef;
	/** dense volume fraction */
	private double d_denseVolumeFrac;

	
	
	public Particle(String name, final Type type, final Output output, final IColoring coloring) {
		super(name);
		
		d_type = type;
		d_distribution = Distribution.CONST;
		
		d_output = output;
		d_coloring = coloring;
		d_customFDSProps = CustomFDSProps.EMPTY;
		d_inPin = new OneLogicInPin(Particle.this);
		
		// dependency reference
		d_surf = null;
		d_species = null;
		
		// special cases
		d_isStatic = false;
		// Only LIQUID particles start with a concrete diameter of 500 micrometres; TRACER and
		// SOLID leave the diameter at Variant.DEFAULT.
		if (type == Type.LIQUID)
			setDiameter(new UnitDouble(500.0, SI.MICRO(SI.METER)));
		else
			d_medDiam = Variant.DEFAULT;

		// distribution properties
		d_minDiam = new UnitDouble(20.0, SI.MICRO(SI.METER));
		// An infinite upper bound means the maximum diameter does not clip the distribution until
		// the user sets one.
		d_maxDiam = new UnitDouble(Double.POSITIVE_INFINITY, SI.MICRO(SI.METER));
		d_gammaD = 2.4; //spread parameters are dimensionless, so we keep them as regular doubles
		// Null means no lognormal spread has been set; the getter returns this boxed null, so
		// callers must check before unboxing.
		d_sigmaD = null;
	   	// drag properties
		d_dragType = Drag.SPHERE;
		d_dragCoef = 0.0;
		d_denseVolumeFrac = 1.0e-5;
	}
	
	/** resets the drag model of particles read from older files */
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Files older than format version 66 carry drag fields that are not trusted, so drag is
        // forced back to the constructor defaults (SPHERE, coefficient 0.0). Streams that are not
        // a EltaBexObjectInputStream keep whatever was read.
        if (in instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream) in).getVersion() < 66) {
            d_dragType = Drag.SPHERE;
            d_dragCoef = 0.0;
        }
    }
	
	// ----- general properties ------------------------------------------
	
	public void setType(final Type type) {
		d_type = type;
	}
	public Type getType() {
		return d_type;
	}
	public boolean isType(final Type type) {
		return (d_type == type);
	}
	public Distribution getDistribution() {
		return d_distribution;
	}
	public void setDistribution(final Distribution distribution) {
		d_distribution = distribution;
	}
	
	public boolean isDistributionType(final Distribution distribution) {
		return (d_distribution == distribution);
	}
	
	// ------ parameterization/models --------------------
	
	public Variant getDiameter() {
		return d_medDiam;
	}
	
	public void setDiameter(final UnitDouble diameter) {
		// A null diameter falls back to Variant.DEFAULT rather than storing null, so getDiameter
		// never returns null through this path.
		if (diameter != null)
			d_medDiam = Variant.constant(diameter);
		else
			d_medDiam = Variant.DEFAULT;
	}
	
	public UnitDouble getMinDiameter() {
		return d_minDiam;
	}
	public void setMinDiameter(final UnitDouble diameter) {
		d_minDiam = diameter;
	}
	
	public UnitDouble getMaxDiameter() {
		return d_maxDiam;
	}
	
	public void setMaxDiameter(final UnitDouble diameter) {
		d_maxDiam = diameter;
	}
	
	public Double getSigmaD() {
        return d_sigmaD;
    }

	public void setSigmaD(Double sigma) {
	    d_sigmaD = sigma;
	}
	
	public double getGammaD() {
		return d_gammaD;
	}
	
	public void setGammaD(double gammaD) {
		d_gammaD = gammaD;
	}
	
	public void setConstDistribution(final UnitDouble diameter) {
		setDiameter(diameter);
		setDistribution(Distribution.CONST);
	}
	
	/**
	 * The distribution type is set last, after all of its parameters have been assigned.
	 */
	public void setRosinRammler(final UnitDouble diameter, final UnitDouble minDiam, final UnitDouble maxDiam, double gammaD) {
        setDiameter(diameter);
        setMinDiameter(minDiam);
        setMaxDiameter(maxDiam);
        setGammaD(gammaD);
        setDistribution(Distribution.ROSIN);
    }
	
	public void setLognormal(final UnitDouble diameter, final UnitDouble minDiam, final UnitDouble maxDiam, Double sigmaD) {
        setDiameter(diameter);
        setMinDiameter(minDiam);
        setMaxDiameter(maxDiam);
        setSigmaD(sigmaD);
        setDistribution(Distribution.LOGNORMAL);
    }
	
	/**
	 * This reuses the Rosin-Rammler gamma as its only spread parameter; sigma is left unchanged.
	 */
	public void setRosinRammlerLognormal(final UnitDouble diameter, final UnitDouble minDiam, final UnitDouble maxDiam, double gammaD) {
        setDiameter(diameter);
        setMinDiameter(minDiam);
        setMaxDiameter(maxDiam);
        setGammaD(gammaD);
        setDistribution(Distribution.ROSINLOGNORMAL);
    }
	
	// ----- drag ------------------------------------------
	
	public Drag getDragType() {
		return d_dragType;
	}
	public void setDrag(final Drag drag) {
		d_dragType = drag;
	}
	
	public double getDragCoef() {
		return d_dragCoef;
	}
	public void setDragCoef(final double coef) {
		d_dragCoef = coef;
	}
	
	public double getDenseVolumeFraction() {
		return d_denseVolumeFrac;
	}
	
	public void setDenseVolumeFraction(final double vFrac) {
		d_denseVolumeFrac = vFrac;
	}
	
	// ----- Unchanging properties ------------------------------------------
	
	@Override
    public void getCustomFDSTypes(final Collection<String> set) {
		set.add("PART");
	}
	
	@Override
	public CustomFDSProps getCustomFDSProps(final String type) {
		return d_customFDSProps;
	}
	
	@Override
	public void setCustomFDSProps(final String type, final CustomFDSProps props) {
		// The type argument is ignored: a particle has one custom props block, for PART only.
		d_customFDSProps = props;
		changedEvt();
	}
	
	public String getFYI() {
		// d_fyi may be null
		return d_fyi == null ? "" : d_fyi;
	}

	public void setFYI(final String fyi) {
		d_fyi = fyi;
		changedEvt();
	}
	
	// ----- cloning and equality
	
	@Override
    public Object clone() {
		final Particle clone = (Particle)super.clone();
		// The input pin is cloned against the new particle so the copy does not share the
		// original's pin or point back to the original.
		clone.d_inPin = (OneLogicInPin)d_inPin.clone(clone);
		return clone;
	}
	
	@Override
    public boolean equals(final Object obj) {
		// Equality covers the name, the input pin and propEquals only. Diameter, distribution,
		// drag, type, surface and species are not compared.
		return (obj == this)
			|| ((obj instanceof Particle)
				&& super.equals(obj) // our superclass checks the name
				&& ((Particle)obj).d_inPin.equals(d_inPin)
				&& this.propEquals(obj));
	}
	
	/**
	 * Compares only the static flag, output, coloring and custom props. Coloring may be null on
	 * either side, but output and custom props are assumed non-null.
	 */
	public boolean propEquals(final Object obj) {
		return (obj == this)
			|| ((obj instanceof Particle)
				 && ((Particle)obj).d_isStatic == d_isStatic
				 && ((Particle)obj).d_output.equals(d_output)
				 && theUtil.equal(((Particle)obj).d_coloring, d_coloring)
				 && ((Particle)obj).d_customFDSProps.equals(d_customFDSProps));
	}
	
	/**
	 * Sums the same fields that propEquals compares, so props that are equal give the same hash.
	 * The null guard matches the nullable coloring.
	 */
	public int propHash() {
		int hash = 0;
		
		hash += d_output.hashCode();
		hash += theUtil.hashCode(d_isStatic);
		hash += (d_coloring != null ? d_coloring.hashCode() : 0);
		hash += d_customFDSProps.hashCode();
		return hash;
	}
	
	
	// ----- ISignalSink interface ----------------------------------------
	
	@Override
	public IInPin getInputPin() {
		return d_inPin;
	}
	
	// ----- output and coloring ------------------------------------------
	
	private void fireEventIfChanged(final Object oldObj, final Object obj) {
		// The change event fires only when the old and new values differ, including a change
		// between null and a value.
		if (!theUtil.equal(oldObj, obj))
			changedEvt();
	}
	
	/** What property to output. */
	public Output getOutput() {
		return d_output;
	}
	public void setOutput(final Output output) {
		final Output e0 = d_output;
		d_output = output;
		
		fireEventIfChanged(e0, d_output);
	}

	/** How to color the particle. */
	public IColoring getColoring() {
		return d_coloring;
	}
	public void setColoring(final IColoring coloring) {
		final IColoring e0 = d_coloring;
		d_coloring = coloring;
		
		fireEventIfChanged(e0, d_coloring);
	}

	
	/** Return the established "default color" of this particle. */
	public Color getDefaultColor() {
		// Any type added to Type needs a case here, otherwise the default branch throws.
		switch (d_type) {
		case SOLID: return Color.ORANGE;
		case TRACER: return Color.BLACK;
		case LIQUID: return Color.BLUE;
		default: throw new RuntimeException("Invalid particle type.");
		}
	}
	/** Reset the coloring of this particle to the default. */
	public void setDefaultColor() {
		setColoring(new ConstColoring(getDefaultColor()));
	}

	
	// ----- dependency reference fields ------------------------------------------
	
	public Surface getSurface() {
		return d_surf;

	}
	public void setSurface(final Surface surf) {
		final Surface s0 = d_surf;
		d_surf = surf;

		fireEventIfChanged(s0, d_surf);
	}
	
	public ExSpec getSpecies() {
		return d_species;
	}
	public void setSpecies(final ExSpec spec) {
		final ExSpec s0 = d_species;
		d_species = spec;

		fireEventIfChanged(s0, d_species);
	}
	
	// ----- flags ------------------------------------------
	
	public boolean isStatic() {
		return d_isStatic;
	}
	
	public void setStatic(final boolean isStatic) {
		d_isStatic = isStatic;
		changedEvt();
	}
	
	// ----- IDirectDependent ------------------------------------------
	
	@Override
	public void takeDepSnapshot(final DepList dd) {
		// Both links may be null, since the surface and species start out null.
		dd.add(DLink.WEAK, d_surf);
		dd.add(DLink.WEAK, d_species);
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(final T obj, final Set<T> set) {
		// When a species is being replaced, the candidate set is narrowed to null or ExSpec
		// entries so a particle never ends up referencing another object kind.
		if (obj instanceof ExSpec)
			Util.<T, ExSpec>keepIfNullOr(set, ExSpec.class);
	}
	
	@Override
	public Task taskReplaceDep(final IPyroObject expired, final IPyroObject replacement) {
		Task r = null;
		
		// Species and surface references are replaced; any other expired object yields a null task.
		if (expired instanceof ExSpec) {
			r = new AReplaceRefTask<ExSpec>(expired, replacement) {
				@Override
				protected void set(final ExSpec obj) { setSpecies(obj); }
			};
		} else if (expired instanceof Surface) {
			r = new AReplaceRefTask<Surface>(expired, replacement) {
				@Override
				protected void set(final Surface obj) { setSurface(obj); }
			};
		}
		
		return r;
	}
	
	@Override
	public Task taskUpdateDep(final IPyroObject updated, final Collection<Object> params) {
		// Updates to dependencies need no work here because the particle holds only references.
		return EmptyTask.INSTANCE;
	}
}
