package eltabex.legacy_2012_1.domain.dependencies;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.APyroObject;
import eltabex.legacy_2012_1.domain.Hierarchy;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.Serialized;

/**
 * The dependencies among the objects of a 2012.1 model at one moment, with the objects that must
 * not change.
 */
public class DepSnapshot
{
	private final Collection<? extends IPyroObject> d_protected;
	private final Map<APyroObject, DepList> d_lists = new IdentityHashMap<>();

	public DepSnapshot(Collection<? extends IPyroObject> protectedMembers)
	{
		d_protected = protectedMembers;
	}

	/** Gathers the dependencies of every object of the model. */
	public void start(PyroMod model, Serialized ser)
	{
		// Each call discards the previous lists, so the snapshot reflects only the model at this
		// call.
		d_lists.clear();
		for (APyroObject obj : Hierarchy.flatten(model.getMembers(), APyroObject.class)) {
			DepList deps = new DepList();
			// Each object fills its own list. The identity map keeps equal but distinct objects
			// apart.
			obj.takeDepSnapshot(deps);
			d_lists.put(obj, deps);
		}
	}
}
