package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Vent;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Pair;

/**
 * Adds vents made on mesh boundaries to the model: a lone vent of a mesh directly, several vents
 * of one mesh together in a group named after the mesh.
 */
public class AddGridBoundaryVentsTask extends AUndoableTask {
	private final PyroMod d_mod;
	private final List<IPyroObject> d_added = new ArrayList<>();

	/** @param ventInfo vents per mesh (or per mesh side) */
	public AddGridBoundaryVentsTask(PyroMod mod, List<? extends Pair<?, ? extends List<Vent>>> ventInfo) {
		d_mod = mod;
		for (Pair<?, ? extends List<Vent>> p : ventInfo) {
			// A mesh with no vents adds nothing.
			if (p.v2.isEmpty())
				continue;
			if (p.v2.size() == 1) {
				d_added.add(p.v2.get(0));
			} else {
				// Objects that are not INamed are named by String.valueOf, which gives "null" for
				// null.
				String owner = p.v1 instanceof INamed ? ((INamed) p.v1).getName() : String.valueOf(p.v1);
				ModelComposite group = new ModelComposite(String.format(Intl.intl("Mesh Vents: %s"), owner));
				for (Vent v : p.v2)
					group.add(v);
				// Groups are built once here, so every run and undo adds and removes the same
				// objects.
				d_added.add(group);
			}
		}
	}

	/**
	 * The live list, not a copy.
	 */
	public List<IPyroObject> getAddedObjects() {
		return d_added;
	}

	@Override
	public void run() {
		d_mod.getObstructions().addAll(d_added);
	}

	@Override
	public void undo() {
		d_mod.getObstructions().removeAll(d_added);
	}
}
