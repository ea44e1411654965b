/*
 * Holds the species injections of a surface, keyed by species, together with a type flag that says
 * whether the values are mass fluxes or mass fractions. As a dependent it records weak links to
 * every injected species. When a species is replaced, it supplies an undoable task that moves the
 * injection to the replacement.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.util.Util;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class SpecInjList implements IDirectDependent, Serializable {
	static final long serialVersionUID = 1L;
	
	/**
	 * Values for injType, which tells whether each injection's value is a mass flux or a mass
	 * fraction.
	 */
	public static final int MASS_FLUX = 0;
	public static final int MASS_FRACTION = 1;
	
	public final int injType;
	private final Map<ExSpec,SpeciesInjection> d_injections;

	public SpecInjList() {
		this(MASS_FLUX, new ArrayList<SpeciesInjection>(0));
	}
	
	public SpecInjList(int injectionType, List<SpeciesInjection> injList) {
		injType = injectionType;
		// If two injections name the same species, the later one overwrites the earlier one.
		d_injections = new LinkedIdentityHashMap<ExSpec,SpeciesInjection>(injList.size());
		for (SpeciesInjection si : injList) {
			d_injections.put(si.species, si);
		}
	}
	
	private void readObject( final ObjectInputStream in )
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Ensure the map is keyed by identity after deserialization.
		if (!(d_injections instanceof LinkedIdentityHashMap)) {
			try {
				theUtil.assignFinalField(this,
						SpecInjList.class,
						"d_injections",
						new LinkedIdentityHashMap<ExSpec,SpeciesInjection>(d_injections));
			} catch (final Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	@Override public int hashCode() {
		return (31*(31*7+theUtil.hashCode(injType)) +theUtil.hashCode(d_injections));
	}
	
	@Override public boolean equals(final Object o) {
		if (!(o instanceof SpecInjList)) return false;
		final SpecInjList other = (SpecInjList)o;
		// Maps are compared through Util.identityMapsEqual, to match the identity keying.
		return (injType == other.injType &&
				Util.identityMapsEqual(d_injections, other.d_injections));
	}
	
	public Collection<SpeciesInjection> getInjections() {
		return d_injections.values();
	}

	public void takeDepSnapshot(final DepList dl) {
		// Every species key is recorded with a weak link.
		dl.add(DLink.WEAK, d_injections.keySet());
	}
	
	public <T extends IPyroObject> void removeInvalidReplacements(final T old,
			final Set<T> replacements) {
		Util.keepIfNullOr(replacements, ExSpec.class);
	}
	
	public Task taskReplaceDep(final IPyroObject old, final IPyroObject repl) {
		// Returns null when old has no injection here.
		if (!(d_injections.containsKey(old))) return null;
		return new AUndoableTask() {
			private SpeciesInjection d_inj;
			private boolean d_replAdded;
			@Override public void run() {
				// Removes the old species' injection. If repl is null or already has its own
				// injection, the removed entry is just dropped. Otherwise a copy with the same val
				// and func is stored under repl. For example, replacing species A with a new B
				// moves A's value and time function onto B.
				d_inj = d_injections.remove(old);
				if (repl == null || d_injections.containsKey(repl)) {
					d_replAdded = false;
				} else {
					final SpeciesInjection tbv = new SpeciesInjection((ExSpec)repl,d_inj.val,d_inj.func);
					d_injections.put((ExSpec)repl,tbv);
					d_replAdded = true;
				}
			}
			// Removes the copy only when run added one, then restores the original injection under
			// its own species.
			@Override public void undo() {
				if (d_replAdded)
					d_injections.remove(repl);
				d_injections.put(d_inj.species,d_inj);
			}
		};
	}

	public Task taskUpdateDep(IPyroObject obj, final Collection<Object> changed) {
		return EmptyTask.INSTANCE;
	}
}
