/*
 * Replaces FDS objects with their rasterized versions as one undoable composite task. At runtime
 * it temporarily installs the requested rasterization options, rasterizes either all objects
 * together or each one separately, and queues child tasks for the results before restoring the
 * previous options. newConvertTask turns each (source, result) pair into a task: a null result
 * deletes the source, a composite result replaces it, and any other result swaps geometry in place
 * through the two setter tasks. Those setter tasks make run and undo the same value exchange.
 */
package eltabex.domain.tasks;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.RasterizationOptions;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;

/** Rasterizes a set of FDS objects. */
public class RasterizeTask
	extends CompositeTask<PyroMod> {

	private final PyroMod d_pyMod;
	private final RasterizationOptions d_props;
	private final Collection<? extends FDSObject> d_objs;

	/** Rasterize the given collection of FDS objects. */
	public RasterizeTask(
		final PyroMod domain, final Collection<? extends FDSObject> objs, final RasterizationOptions props)
	{

		super(domain);

		d_pyMod = domain;
		// Copied so that later changes to the caller's collection do not affect the task.
		d_objs = new ArrayList<FDSObject>(objs);
		d_props = props;
	}

	@Override
	public int getEst() {
		return 1;
	}

	/**
	 * The pause and resume calls must stay balanced: the outer pair spans the whole method, and
	 * each inner pair surrounds one options change; the previous options are captured before they
	 * are replaced so they can be restored after queuing.
	 */
	protected void queueBeginRuntimeTasks() {
		//Temporarily apply the requested options while rasterizing, then restore the previous ones.
		d_pyMod.pauseUpdates();
		final RasterizationOptions rast = d_pyMod.getRastOptions();
		d_pyMod.pauseUpdates(false);
		d_pyMod.setRastProps(d_props);
		d_pyMod.resumeUpdates();

		if (d_props.mergeIdentical)
			rasterizeAsOne();
		else
			rasterizeSeparately();

		d_pyMod.pauseUpdates(false);
		d_pyMod.setRastProps(rast);
		d_pyMod.resumeUpdates();

		d_pyMod.resumeUpdates();
	}

	@SuppressWarnings("unchecked")
	private static boolean isEmptyParent(final IPyroObject obj) {
		// Recurses through members: a composite with no members, or only empty composites, is
		// empty, and any non-composite is not.
		if (!(obj instanceof Composite)) return false;

		for (final IPyroObject i : (Collection<IPyroObject>)((Composite)obj).getMembers()) {
			if (!isEmptyParent(i)) return false;
		}
		return true;
	}


	private void rasterizeAsOne() {
		// One call rasterizes every object, and each result lists the sources that were combined
		// into it.
		final FDSObjectRasterization[] xx = d_pyMod.getRasterizations().rasterize(d_objs);
		final Set<FDSObject> combinedSources = new LinkedIdentityHashSet<FDSObject>();
		final List<Pair<FDSObject, IPyroObject>> tasksToo = new ArrayList<Pair<FDSObject, IPyroObject>>();
		final List<Task> out = new ArrayList<Task>();
		for (final FDSObjectRasterization i : xx) {
			final IPyroObject newObjs = i.getFrags(d_props.geomGroups);

			// Single-source results go through the same conversion path as separate rasterization.
			if (i.sources.size() == 1)
				tasksToo.add(new Pair<FDSObject, IPyroObject>(i.sources.get(0), newObjs));
			else {
				// The identity set keeps each combined source only once, even if several results
				// share it.
				for (final FDSObject o : i.sources) {
					combinedSources.add(o);
				}

				if (newObjs != null) {
					IPyroObject newObstParent = Hierarchy.getCommonParent(i.sources);
					// Falls back to the model's obstruction group when the sources have no common
					// ModelComposite.
					if (!(newObstParent instanceof ModelComposite)) newObstParent = d_pyMod.getObstructions();

					out.add(new AddTask((ModelComposite)newObstParent, newObjs));
				}
			}

		}
		// Queue order: delete the combined sources, then convert the single-source objects, then
		// add the combined results.
		addTask(Tasks.delete(combinedSources));
		addTask(newConvertTask(d_pyMod, tasksToo));

		for (final Task c : out) {
			addTask(c);
		}
	}

	private void rasterizeSeparately() {
		final FDSRasterization rasterizer = d_pyMod.getRasterizations();
		final List<Pair<FDSObject, IPyroObject>> pairs =
		    new ArrayList<Pair<FDSObject, IPyroObject>>();

		for (final FDSObject i : d_objs) {
			final FDSObjectRasterization rast = rasterizer.rasterize(i);
			// An object with no rasterization is left unchanged rather than deleted.
			if (rast == null) continue;
			final IPyroObject frag = rast.getFrags(d_props.geomGroups);
			pairs.add(new Pair<FDSObject, IPyroObject>(i, frag));
		}

		addTask(newConvertTask(d_pyMod, pairs));
	}

	private static Task newConvertTask(final PyroMod domain, final List<Pair<FDSObject, IPyroObject>> obsts) {
		final CompositeTask<PyroMod> retval = new CompositeTask<PyroMod>(domain);

		final List<IModelObj> toDelete = new ArrayList<IModelObj>();
		final List<IPyroObject> toDelete2 = new ArrayList<IPyroObject>(obsts.size());
		final List<IPyroObject> pieces = new ArrayList<IPyroObject>(obsts.size());

		for (final Pair<FDSObject, IPyroObject> job : obsts) {
			final FDSObject item = job.v1;
			final IPyroObject retObj = job.v2;
			// A null fragment means nothing remains, so the source is deleted.
			if (retObj == null) {
				toDelete.add(job.v1);
			}
			else if (retObj instanceof ModelComposite) {
				toDelete2.add(item);
				pieces.add(retObj);
			}
			else {
				// In-place updates assume the result has the same kind as the source; a source
				// that is neither an obstruction nor a hole gets no task.
				if (item instanceof IObstruction) {
					final IObstruction retObst = (IObstruction)retObj;
					retval.addTask(new SetObstGeomTask((IObstruction)item, retObst.getGeom(), retObst.getSurfaces(), retObst.getColors()));
				}
				else if (item instanceof IHole) {
					retval.addTask(new SetHoleGeomTask((IHole)item, ((IHole)retObj).getGeom(), ((IHole)retObj).getColors()));
				}
			}
		}

		// Delete and replace tasks are added only when they have work to do.
		if (!(toDelete.isEmpty())) {
			retval.addTask(Tasks.delete(toDelete));
		}

		if (!(toDelete2.isEmpty())) {
			retval.addTask(Tasks.replace(toDelete2, pieces, true));
		}

		return retval;
	}

	private static class SetHoleGeomTask extends AUndoableTask {
		private final IHole d_hole;
		private IGeomNode d_newGeom;
		private Color[] d_newColors;

		public SetHoleGeomTask(final IHole hole, final IGeomNode node, final Color[] colors) {
			d_hole = hole;
			// Geometry is baked once here, so every swap stores the baked node.
			d_newGeom = node.bakeIfRecommended();
			d_newColors = colors;
		}

		@Override
		public void run() {
			// Current values are saved into the fields before the new ones are applied, so the
			// next call restores them; the first run installs the new geometry, and undo then puts
			// the old geometry back while keeping the new one for a redo.
			final IGeomNode toss1 = d_newGeom;
			final Color[] toss3 = d_newColors;

			d_newGeom = d_hole.getGeom();
			d_newColors = d_hole.getColors();

			// Updates are paused only when the hole belongs to a model.
			if (d_hole.getDomain() != null) ((PyroMod)d_hole.getDomain()).pauseUpdates();

			d_hole.setGeom(toss1);
			d_hole.setColors(toss3);

			if (d_hole.getDomain() != null) ((PyroMod)d_hole.getDomain()).resumeUpdates();
		}

		@Override
		public void undo() {
			run();
		}
	}

	private static class SetObstGeomTask extends AUndoableTask {
		private final IObstruction d_obst;
		private IGeomNode d_newGeom;
		private Surface[] d_newSurfs;
		private Color[] d_newColors;

		public SetObstGeomTask(final IObstruction obst, final IGeomNode toPut, final Surface[] surfs, final Color[] colors) {
			d_obst = obst;
			d_newGeom = toPut.bakeIfRecommended();
			d_newSurfs = surfs;
			d_newColors = colors;
		}

		@Override
		public void run() {
			// Same swap as SetHoleGeomTask, with surfaces exchanged as well, so undo just calls
			// run again.
			final IGeomNode toss1 = d_newGeom;
			final Surface[] toss2 = d_newSurfs;
			final Color[] toss3 = d_newColors;

			d_newGeom = d_obst.getGeom();
			d_newSurfs = d_obst.getSurfaces();
			d_newColors = d_obst.getColors();

			//Prevent redundant updates.
			if (d_obst.getDomain() != null) ((PyroMod)d_obst.getDomain()).pauseUpdates();

			d_obst.setGeom(toss1);
			d_obst.setColors(toss3);
			d_obst.setSurfaces(toss2);

			if (d_obst.getDomain() != null) ((PyroMod)d_obst.getDomain()).resumeUpdates();
		}

		@Override
		public void undo() {
			run();
		}
	}
}
