/*
 * Describes a layered surface by its reaction, composition, optional species injection, burn-away
 * flag, leak path, slip condition and temperature regulation. Particle injection and shape go to
 * the AOutFlowSurfDesc superclass. The fields are final, so readObject patches them through
 * Util.assignFinalField and wraps any failure in IOException. It picks its upgrades from the
 * stream version that EltaBexObjectInputStream reports.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.io.EltaBexObjectInputStream;
import eltabex.util.Util;

import thunderheadeng.util.theUtil;

public class LayeredSurfDesc extends AOutFlowSurfDesc {
	static final long serialVersionUID = 1L;
	
	public static enum Geometry {
		FLAT,
		CYLINDRICAL,
		SPHERICAL
	}
	
	/**
	 * The constructor always sets this to FLAT. The shape passed in goes to the superclass
	 * instead.
	 */
	public final Geometry d_geom;
	public final Fuel.IReaction d_iReac;
	public final SurfComposition d_surfComp;
	public final SpecInjList d_specInj;
	public final boolean d_burnAway;
	public final ZonePath d_leakPath;
	public final ISlip d_slip;
	public final TempRegulation d_temperature;
	
	public LayeredSurfDesc() {
		this(IGeometry.DEFAULT, new Fuel.MaterialReac(), new SurfComposition(), null, null, false, null, TempRegulation.newDefault());
	}
	
	public LayeredSurfDesc(IGeometry geom, Fuel.IReaction ireac, SurfComposition surfComp, SpecInjList specInj, ParticleInjection pi, boolean _burnAway, ZonePath lkPath, TempRegulation tr) {
		// Passes null for the slip condition.
		this(geom, null, ireac, surfComp, specInj, pi, _burnAway, lkPath, tr);
	}
	
	public LayeredSurfDesc(IGeometry geom, ISlip slip, Fuel.IReaction ireac, SurfComposition surfComp, SpecInjList specInj, ParticleInjection pi, boolean _burnAway, ZonePath lkPath, TempRegulation tr) {
		super(pi, geom);
		d_specInj = specInj;
		d_iReac = ireac;
		d_surfComp = surfComp;
		d_burnAway = _burnAway;
		d_leakPath = lkPath;
		d_temperature = tr;
		d_slip = slip;
		d_geom = Geometry.FLAT;
	}
	
	/**
	 * Each step multiplies the running hash by 31 and adds the next field, from the superclass
	 * hash through d_temperature. d_slip is left out, and equals leaves it out too.
	 */
	@Override public int hashCode() {
		return 31*(31*(31*(31*(31*(31*(31*(31*7+
				super.hashCode())+theUtil.hashCode(d_geom))
				+theUtil.hashCode(d_iReac))
				+theUtil.hashCode(d_surfComp))
				+theUtil.hashCode(d_specInj))+theUtil.hashCode(d_burnAway))
				+theUtil.hashCode(d_leakPath))+theUtil.hashCode(d_temperature);
	}
	
	@Override public boolean equals(final Object o) {
		if (!(o instanceof LayeredSurfDesc)) return false;
		final LayeredSurfDesc other = (LayeredSurfDesc)o;
		return (super.equals(o) &&
				d_geom.equals(other.d_geom) &&
				d_iReac.equals(other.d_iReac) &&
				d_surfComp.equals(other.d_surfComp) &&
				theUtil.equal(d_specInj, other.d_specInj) &&
				d_burnAway == other.d_burnAway &&
				theUtil.equal(d_leakPath, other.d_leakPath) &&
				d_temperature.equals(other.d_temperature));
	}
	
	private void readObject(final ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		// Streams older than version 38 carry no slip condition, so ISlip.DEFAULT is filled in.
		if (EltaBexObjectInputStream.getVersion(in) < 38) {
			try {
				Util.assignFinalField(this, "d_slip", ISlip.DEFAULT);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		
		if (d_temperature == null) {
			try {
				Util.assignFinalField(this, "d_temperature", TempRegulation.newDefault());
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		
		// d_geometry is assigned through Util.assignFinalField like the fields declared here. When
		// it is null it gets IGeometry.DEFAULT.
		if (d_geometry == null) {
			try {
				Util.assignFinalField(this, "d_geometry", IGeometry.DEFAULT);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		
		// This step needs the null check above to run first, because it dereferences
		// d_temperature. For streams older than version 70, a fixed-temperature regulation becomes
		// a calculated-temperature one. The new one keeps the old emissivity, heat transfer
		// coefficient and logarithmic flag.
		if (EltaBexObjectInputStream.getVersion(in) < 70) {
			if (d_temperature.isFixedTempTR()) {
				final TempRegulation tr = TempRegulation.newCalcTempTR(
						d_temperature.d_thermalBCs.d_emissivity, d_temperature.d_htCoef,
						d_temperature.d_logarithmic);
				try {
					Util.assignFinalField(this, "d_temperature", tr);
				} catch (Exception e) {
					throw new IOException(e); }
			}
		}
	}
}
