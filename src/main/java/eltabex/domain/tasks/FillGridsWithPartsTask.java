package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.util.AUndoableTask;

/**
 * Fills each mesh with a particle cloud of the given particle (FDS INIT with no XB/XYZ).
 */
public class FillGridsWithPartsTask extends AUndoableTask {
	private final PyroMod d_mod;
	private final List<IPyroObject> d_added = new ArrayList<>();

	/**
	 * @param group put the clouds into one group named name, rather than straight into the model
	 */
	public FillGridsWithPartsTask(PyroMod mod, String name, List<Grid> grids, Particle part,
			PartCloud.IDropletCount count, PartCloud.IInsertion insertion, boolean group) {
		d_mod = mod;
		// One cloud per mesh, covering the mesh's bounding box.
		List<PartCloud> clouds = new ArrayList<>(grids.size());
		for (Grid grid : grids) {
			AABox box = grid.getBounds();
			// With one mesh the name is used as given. Otherwise the mesh name is appended: name
			// "P" with meshes "A" and "B" gives "P_A" and "P_B".
			String cloudName = grids.size() == 1 ? name : name + "_" + grid.getName();
			PartCloud cloud = new PartCloud(cloudName, part, new AABoxGeom(box.getMin(), box.getMax(), 0));
			cloud.setInitDrops(count);
			cloud.setInsertion(insertion);
			clouds.add(cloud);
		}
		// With no meshes nothing is added, not even an empty group.
		if (group && !clouds.isEmpty()) {
			ModelComposite g = new ModelComposite(name);
			g.addAll(clouds);
			d_added.add(g);
		} else
			d_added.addAll(clouds);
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
