/*
 * Describes how particles are released from a surface: which particle, how many per cell, a
 * time-varying mass flux and an insertion interval. Deserialization runs in two stages. readObject
 * first wraps a bare UnitDouble flux from streams older than version 38 in a TimeBasedValue.
 * readResolve then rebuilds the object through the full constructor. The class also takes part in
 * dependency tracking: it records a weak link to its particle and supplies a task that swaps the
 * particle when it is replaced.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class ParticleInjection implements IDirectDependent, Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * Left non-final because the task from taskReplaceDep writes the replacement particle here.
	 */
	private Particle d_particle;
	public final int d_numPartsPerCell;
	/**
	 * UnitDouble, no function, single entry
	 * TimeBasedValue<UnitDouble>,single entry
	 */
	private Object d_massFlux;
	public final UnitDouble d_dtInsert;
	
	public ParticleInjection() {
		// Defaults: no particle, 1 particle per cell, a zero flux with the default time function,
		// and an insertion interval of 0.01 seconds.
		this(null, 1, new TimeBasedValue<UnitDouble>(new UnitDouble(0.0, SIUS.unit(45)), TimeFunction.newDefault()), new UnitDouble(0.01, SI.SECOND));
	}
	
	public ParticleInjection(Particle particle, int numPartsPerCell, TimeBasedValue<UnitDouble> massFlux, UnitDouble dtInsert) {
		d_particle = particle;
		d_numPartsPerCell = numPartsPerCell;
		d_massFlux = massFlux;
		d_dtInsert = dtInsert;
	}
	
	@Override public boolean equals(final Object o) {
		if (!(o instanceof ParticleInjection)) return false;
		final ParticleInjection other = (ParticleInjection)o;
		// d_dtInsert is not compared.
		return (d_numPartsPerCell == other.d_numPartsPerCell
				&& theUtil.equal(d_particle, other.d_particle)
				&& theUtil.equal(d_massFlux, other.d_massFlux)
		);
	}
	
	@Override public int hashCode() {
		// Uses the same three fields that equals compares, so equal injections hash alike.
		int h = d_numPartsPerCell;
		h = 31 * h + (d_particle == null ? 0 : d_particle.hashCode());
		h = 31 * h + (d_massFlux == null ? 0 : d_massFlux.hashCode());
		return h;
	}
	
	@SuppressWarnings("unchecked")
	private void readObject(final ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		// In streams older than version 38, a flux of 10 in some unit becomes TimeBasedValue(10,
		// default time function). A null flux stays null.
		if (EltaBexObjectInputStream.getVersion(in) < 38) {
			if (d_massFlux != null) {
				assert (d_massFlux instanceof UnitDouble);
				
				final UnitDouble flux = (UnitDouble)d_massFlux;
				d_massFlux = new TimeBasedValue<UnitDouble>(
						flux, TimeFunction.newDefault());
			}
		}
	}
	
	private Object readResolve() throws ObjectStreamException {
		// An interval missing from older streams is set to 0.01 through SIUS.newud. getMassFlux
		// casts d_massFlux, so readResolve relies on readObject having already converted the old
		// form.
		UnitDouble dtInsert = (d_dtInsert != null ? d_dtInsert : SIUS.newud(0.01, 2));
		return new ParticleInjection(d_particle, d_numPartsPerCell, getMassFlux(), dtInsert);
	}

	public Particle getParticle() {
		return d_particle;
	}

	@SuppressWarnings("unchecked")
	public TimeBasedValue<UnitDouble> getMassFlux() {
		return ((TimeBasedValue<UnitDouble>)d_massFlux);
	}

	public void takeDepSnapshot(final DepList dl) {
		// A weak link records the particle as a dependency.
		dl.add(DLink.WEAK, d_particle);
	}
	
	public <T extends IPyroObject> void removeInvalidReplacements(final T o,
			final Set<T> replacements) {
		// Narrows the replacement set through Util.keepIfNullOr with Particle.class. The object
		// being replaced is not consulted.
		Util.keepIfNullOr(replacements, Particle.class);
	}
	
	public Task taskReplaceDep(final IPyroObject old, final IPyroObject repl) {
		// Compares by identity and returns null when the replaced object is not this injection's
		// particle.
		if (old != d_particle) return null;
		return new AReplaceRefTask<Particle>(old,repl) {
			// AReplaceRefTask passes the replacement particle in through this setter.
			protected void set(final Particle o) { d_particle = o; }
		};
	}

	public Task taskUpdateDep(IPyroObject obj, final Collection<Object> changed) {
		return EmptyTask.INSTANCE;
	}
}
