package eltabex.domain.dependencies;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;

import thunderheadeng.util.Task;

/**
 * An object that names the records it references itself (rather than being walked field by
 * field), and can replace or update those references.
 */
public interface IDirectDependent {

	/** Adds the referenced objects, with their link strength, to the list. */
	void takeDepSnapshot(DepList list);

	/** Removes from replacements the objects that may not stand in for dep (null means "none"). */
	<T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> replacements);

	/** A task that replaces the reference to oldDep by newDep (which may be null). */
	Task taskReplaceDep(IPyroObject oldDep, IPyroObject newDep);

	/** A task that updates this object after dep changed (changes are the event objects). */
	Task taskUpdateDep(IPyroObject dep, Collection<Object> changes);
}
