package eltabex.domain.devices.detectors;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/** The value part of a smoke detector link device. */
public class SmokeLinkModel extends NamedPyroObject
                            implements IDeviceModel,
							           IDirectDependent {
	static final long serialVersionUID = 1;
	
	/** User information. */
	private String d_fyi;
	
	/**
	 * The activation obscuration.<p>
	 * <b>dimension:</b> obscuration <br>
	 * <b>unit:</b> /ft <br>
	 * <b>default:</b> 3.28 /ft <br>
	 */
	private UnitDouble d_actObsc;
	
	/** The species of smoke specified by user. Can be <code>null</code>. */
	private ExSpec d_smokeSpecies;
	
	/** The equation used to simulate the obscuration. */
	private ISpec d_spec;
	
	/** Custom FDS props. */
	private CustomFDSProps d_customProps;
	
	public SmokeLinkModel(String name) {
		// Activation obscuration defaults to 3.28 in the unit identified by the SIUS code 31.
		// There is no smoke species and a default Cleary spec.
		this(name, SIUS.newud(3.28, 31), null, new Cleary());
	}
	
	public SmokeLinkModel(String       name,    UnitDouble   actObsc,
	                       ExSpec smokeSpecies,
	                       ISpec       spec) {
		super(name);
		d_actObsc      = actObsc;
		d_smokeSpecies = smokeSpecies;
		d_spec         = spec;
		d_customProps  = CustomFDSProps.EMPTY;
	}
	
	
	/** Restores the custom props if they are missing after deserialization. */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		
		if (d_customProps == null)
			d_customProps = CustomFDSProps.EMPTY;
	}
	
	//___PUBLIC_METHODS:IDeviceModel________________________________________________________________
	
	public CustomFDSProps getCustomFDSProps(String templName) {
		return d_customProps;
	}
	
	/** 
	 * Set the custom props of the device model. <code>templName</code> may be
	 * ignored.
	 */
	public void setCustomFDSProps(String templName, CustomFDSProps cfp) {
		d_customProps = cfp;
		changedEvt();
	}
	
	/**
	 * Get whatever is in the "For your information" field. This should never
	 * be null because we don't have a notion of a transient
	 */
	public String getFYI() {
		return d_fyi == null ? "" : d_fyi;
	}
	
	public void setFYI(String fyi) {
		d_fyi = fyi;
		changedEvt();
	}
	
	public boolean equals(Object o) {
		if (o == this)
			return true;
		
		return super.equals(o) && propEquals(o);
	}

	/**
	 * Property equality ignores the name and the FYI text; the species comparison tolerates null.
	 */
	public boolean propEquals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof SmokeLinkModel))
			return false;
		SmokeLinkModel m = (SmokeLinkModel) o;
		// d_spec must not be null, because its equals is called directly.
		return d_actObsc.equals(m.d_actObsc) &&
		       theUtil.equal(d_smokeSpecies, m.d_smokeSpecies) &&
		       d_spec.equals(m.d_spec) && 
		       d_customProps.equals(m.d_customProps);
	}
	
	public int propHash() {
		// This sums the fields used by propEquals, treating a null species through theUtil.
		return d_actObsc.hashCode() + theUtil.hashCode(d_smokeSpecies) +
		       d_spec.hashCode() + d_customProps.hashCode();
	}

	//___PUBLIC_METHODS:IDependent__________________________________________________________________
	
	/** Pull this objects weak dependencies. */
	public void takeDepSnapshot(DepList depList) {
		// The smoke species is recorded as a weak dependency and may be null.
		depList.add(DLink.WEAK, d_smokeSpecies);
	}
	
	/** Return task that replace deps of type oldObj with newObj. */
	public Task taskReplaceDep(final IPyroObject oldObj,
	                           final IPyroObject newObj) {
		// Any ExSpec is replaced, not only the current species, and the new value may be null.
		if (oldObj instanceof ExSpec) 
			return new AReplaceRefTask<ExSpec>(oldObj, newObj) {
				protected void set(ExSpec spec) {
					setSmokeSpecies(spec);
				} };
		
		return null;
	}
	
	/** Remove objects which can't be replaced with targObjs. */
	public <T extends IPyroObject> void removeInvalidReplacements(
			T targObj, Set<T> replacements) {
		// Only ExSpec targets are filtered. Other target types keep their full replacement set.
		if (targObj instanceof ExSpec)
			Util.keepIfNullOr(replacements, ExSpec.class);
	}
	
	/** Return task that updates target with the new values of deps. */
	public Task taskUpdateDep(IPyroObject targObj, Collection<Object> newDeps) {
		return EmptyTask.INSTANCE;
	}
	
	//___PUBLIC_METHODS:Fields:SmokeDetectorStats___________________________________________________
	
	/**
	 * The activation obscuration. This field is never <code>null</code>.
	 */
	public UnitDouble getActivationObscuration() {
		return d_actObsc;
	}
	
	public void setActivationObscuration(UnitDouble actObsc) {
		d_actObsc = actObsc;
		changedEvt();
	}
	
	public ExSpec getSmokeSpecies() {
		return d_smokeSpecies;
	}
	
	public void setSmokeSpecies(ExSpec smokeSpecies) {
		d_smokeSpecies = smokeSpecies;
		changedEvt();
	}
	
	public ISpec getSpec() {
		return d_spec;
	}
	
	public void setSpec(ISpec spec) {
		d_spec = spec;
		changedEvt();
	}
	
	//<interface:ISpec>_____________________________________________________________________________
	
	/** A scheme for simulating an obscuration. */
	public static interface ISpec extends Serializable {
	}
	
	//</interface>
	//___PUBLIC_STATIC_CLASSES______________________________________________________________________
    
    //<class:Heskestad>_____________________________________________________________________________
    
    public static class Heskestad implements ISpec {
    	static final long serialVersionUID = 1;
    	
    	/**
    	 * <code>length</code> is the "soot density equivalent mass extinction
    	 * coefficient for smoke" divided by the "equivalent light-scattering
    	 * diameter divided by the light-scattering specific extinction
    	 * coefficient".<br>
    	 * <b>units:</b> meters <br>
    	 * <b>dimension:</b> length <br>
    	 * <b>default:</b> 1.8 meters <br>
    	 */
    	public final UnitDouble d_length;

    	/**
    	 * <code>length</code> is the "soot density equivalent mass extinction
    	 * coefficient for smoke" divided by the "equivalent light-scattering
    	 * diameter divided by the light-scattering specific extinction
    	 * coefficient".
    	 * <p>
    	 * <b>units:</b> meters <br>
    	 * <b>dimension:</b> length <br>
    	 * <b>default:</b> 1.8 meters <br>
    	 */
    	public Heskestad() {
    		this(new UnitDouble(1.8, SI.METER));
    	}

    	/**
    	 * <code>length</code> is the "soot density equivalent mass extinction
    	 * coefficient for smoke" divided by the "equivalent light-scattering
    	 * diameter divided by the light-scattering specific extinction
    	 * coefficient".
    	 * <p>
    	 * <b>units:</b> meters <br>
    	 * <b>dimension:</b> length <br>
    	 * <b>default:</b> 1.8 meters <br>
    	 */
    	public Heskestad(UnitDouble length) {
    		d_length = length;
    	}
    	
    	public boolean equals(Object o) {
    		if (!(o instanceof Heskestad))
    			return false;
    		Heskestad h = (Heskestad) o;
    		return d_length.equals(h.d_length);
    	}
    	
    	public int hashCode() {
    		// The constant offset keeps Heskestad hashes apart from other ISpec hashes that have
    		// the same length value.
    		return 0x8347fefd + d_length.hashCode();
    	}
    }

	//</class>
    //_______________________________________________________________________________________________
    
    //<class:Cleary>________________________________________________________________________________
    
    public static class Cleary implements ISpec {
    	static final long serialVersionUID = 1;
    	
    	/**
    	 * d_cAlpha is the correlation coefficient for smoke and is
    	 * equivalent to 1/A of FDS Users Guide, equation 6.14.
    	 * <b>default</b> 1.8.
    	 */
    	public final double d_cAlpha;
    	
    	/**
    	 * <code>d_cAlpha</code> is the correlation coefficient for smoke and is
    	 * equivalent to 1/A of FDS Users Guide, equation 6.14.
    	 * <b>default</b> 1.8.
    	 */
    	public Cleary() {
    		// The defaults are cAlpha 1.8, cBeta 1, eAlpha 0 and eBeta 1.
    		this(1.8, 1, 0, 1);
    	}
    	
    	/**
    	 * d_cAlpha is the correlation coefficient for smoke and is
    	 * equivalent to 1/A of FDS Users Guide, equation 6.14.
    	 */
    	public Cleary(double cAlpha, double cBeta,
    			      double eAlpha, double eBeta) {
    		d_cAlpha = cAlpha;
    		d_cBeta  = cBeta;
    		d_eAlpha = eAlpha;
    		d_eBeta  = eBeta;
    	}
    	
    	/**
    	 * <code>d_cBeta</code> is the correlation coefficient for smoke volume
    	 * concentration and is equivalent to B of FDS Users Guide, equation
    	 * 6.14. d_cBeta defaults to 1.
    	 */
    	public final double d_cBeta;
    	
    	/**
    	 * <code>d_eAlpha</code> is the correlation coefficient for smoke and is
    	 * equivalent to A' of FDS Users Guide equation 6.15. It defaults to
    	 * <code>0</code>.
    	 */
    	public final double d_eAlpha;

    	/**
    	 * <code>d_eBeta</code> is the correlation coefficient for smoke mass
    	 * concentration and is equivalent to B' of FDS Users Guide equation
    	 * 6.15. Defaults to 1.
    	 */
    	public final double d_eBeta;
    	
    	public boolean equals(Object o) {
    		if (!(o instanceof Cleary))
    			return false;
    		Cleary c = (Cleary) o;
    		// This uses exact double comparison, so 0.0 and -0.0 are equal but NaN never equals
    		// itself.
    		return d_cAlpha == c.d_cAlpha && d_cBeta == c.d_cBeta &&
    		       d_eAlpha == c.d_eAlpha && d_eBeta == c.d_eBeta;
    	}
    	
    	public int hashCode() {
    		// The hash uses only the sum of the coefficients. For example, (1.8, 1, 0, 1) and (1,
    		// 1.8, 0, 1) both sum to 3.8 and collide, which is legal for a hash.
    		return theUtil.hashCode(d_cAlpha + d_cBeta + d_eAlpha + d_eBeta);
    	}
    	
    }
    
    //</class>
	//_______________________________________________________________________________________________
}
