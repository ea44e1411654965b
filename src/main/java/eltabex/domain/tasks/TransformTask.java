/*
 * Base for undoable move-or-copy transforms of a set of objects, where subclasses supply the
 * transform for iteration i. With n = 0 the objects' own geometry is transformed once with
 * iteration 1, and the prior geometry is kept for undo. Otherwise it makes n copies, copy k using
 * iteration k: it copies the objects to a data container, transforms the copies' geometry and
 * pastes them beside their originals. It then selects originals and copies together. The combined
 * task built on the first run is replayed on later runs and undone on undo, and both paths run
 * between pauseUpdates and resumeUpdates.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.actions.Actions;
import eltabex.io.PyroDataContainer;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theTimer;

public abstract class TransformTask extends AUndoableTask {
	private static String generateName(final INamed named, final int i) {
		return named.getName() + "[" + (i + 1) + "]";
	}

	private final PyroMod d_mediator;
	/**
	 * The caller's collection is copied in the constructor, so later changes to it do not alter
	 * what the task transforms.
	 */
	private final Collection<? extends IPyroObject> d_objs;
	/**
	 * Geometry of each source before the first in-place run, in Hierarchy.flatten order; null
	 * until then.
	 */
	private List<IGeomNode> d_oldGeom;
	/**
	 * Combined paste-and-select task, built on the first copying run and reused afterwards.
	 */
	private Task d_copyTask;
	private final int d_n;

	public TransformTask(
		final PyroMod mediator,
		final Collection<? extends IPyroObject> objs,
		final int n
	) {
		d_oldGeom = null;
		d_copyTask = null;

		d_mediator = mediator;
		d_objs = new ArrayList<>(objs);
		d_n = n;
	}

	/**
	 * Called with i starting at 1: the in-place move uses 1, and copying uses 1 through n.
	 */
	public abstract ITransform getXFormForIteration(final int i);

	@Override
	public int getEst() {
		return 1;
	}

	private void runCopyTask() {
		// Later runs replay the task built the first time instead of copying again, so a redo
		// re-pastes the same copy objects.
		if (d_copyTask != null) {
			d_copyTask.run();
			return;
		}

		final var timer = new theTimer();

		System.out.print("Transforming/Copying...");

		final var pasteTask = new CompositeTask(d_mediator);
		final var affectedObjects = new ArrayList<IPyroObject>();
		// The originals are listed first, so the final selection covers them as well as every
		// pasted copy.
		affectedObjects.addAll(d_objs);

		for (int i = 0; i < d_n; i += 1) {
			// Copy k gets iteration k; e.g. a translate offset of 2 with n = 3 places copies at 2,
			// 4 and 6.
			final var transform = getXFormForIteration(i + 1);
			final var transformInfo = transform.getInfo();
			try {
				// get a copy of the objects to transform
				final var transferable = Actions.copyObjects(
					d_mediator,
					d_objs,
					true,
					Actions.PYRO_DATA_FLAVOR
				);
				// The container's objects are fresh copies; getCopyMap pairs each with its
				// original by iteration order, which relies on the copy keeping the order of
				// d_objs.
				final var container = (PyroDataContainer)transferable.getTransferData(Actions.PYRO_DATA_FLAVOR);
				final var pastedObjects = container.getObjects();
				final var copyMap = getCopyMap(d_objs, pastedObjects);

				// transform the copied objects
				for (final var geomSource : Hierarchy.flatten(pastedObjects, IPyroGeomSrc.class)) {
					final var oldGeom = geomSource.getGeom();

					// The transform yields new geometry that is set on the copy, leaving the
					// originals untouched.
					final var newGeom = oldGeom.transform(transformInfo);
					geomSource.setGeom(newGeom);
				}

				// paste the copied items
				final var callback = new PasteCallback(copyMap);
				final var subPasteTask = Actions.taskPasteObjects(
					d_mediator,
					container.getObjects(),
					"",
					0,
					callback
				);

				// collect the item so we can select them as a group
				pasteTask.addTask(subPasteTask.task);
				// The pasted copies are collected so the selection step can select them together
				// with the originals.
				affectedObjects.addAll(container.getObjects());
			} catch (final Throwable t) {
				// A failing iteration is printed and skipped, so fewer than n copies may be
				// pasted.
				t.printStackTrace();
			}
		}

		final var elapsed = timer.curr();
		System.out.printf("done (%g s)%n", elapsed);

		// The paste task is nested in the SelectTask, and this combined task is what later runs
		// and undo replay.
		final var selectionTask = new SelectTask(d_mediator, affectedObjects);
		selectionTask.addTask(pasteTask);

		d_copyTask = selectionTask;
		d_copyTask.run();
	}

	/**
	 * Sends each pasted copy into its original's parent when that parent accepts it, otherwise
	 * uses the default location; on a clash it keeps the existing object and it takes the default
	 * reaction.
	 */
	private static class PasteCallback extends Actions.APasteCallback {
		private final Map<IPyroObject, IPyroObject> d_copyMap;

		public PasteCallback(
			final Map<IPyroObject, IPyroObject> copyMap
		) {
			d_copyMap = copyMap;
		}

		/*
		 * @see eltabex.gui.actions.Actions.APasteCallback#getPasteLocation(eltabex.PyroMod, java.lang.Object)
		 */
		@Override
		public Object getPasteLocation(final PyroMod domain, final Object target) {
			// Targets are looked up by identity among the copies, so only objects produced in this
			// copy pass are redirected.
			final var original = d_copyMap.get(target);
			if (original != null) {
				final var p = original.getParent();
				if (TVEntryPoints.ep(p).canPaste(domain, p, target)) {
					return p;
				}
			}

			return super.getPasteLocation(domain, target);
		}

		/*
		 * @see eltabex.gui.actions.Actions.APasteCallback#getReplaceModelObject(eltabex.domain.IPyroObject, eltabex.domain.IPyroObject)
		 */
		@Override
		public Actions.PasteOverwrite getReplaceModelObject(final IPyroObject existing, final IPyroObject pasting) throws CancellationException {
			return Actions.PasteOverwrite.KEEP_EXISTING;
		}

		/*
		 * @see eltabex.gui.actions.Actions.APasteCallback#getActiveReaction(java.util.Collection,	java.util.Map, eltabex.domain.reaction.Reaction)
		 */
		@Override
		public Reaction getActiveReaction(
			final Collection<Reaction> reactions,
			final Map<Reaction, Actions.PasteCommand> commands,
			final Reaction defaultReaction
		) throws CancellationException {
			return defaultReaction;
		}
	}

	/**
	 * Maps each copy to its original by walking both collections in step; pastedClone may be
	 * longer, and its extra elements stay unmapped.
	 */
	private static Map<IPyroObject, IPyroObject> getCopyMap(final Collection<? extends IPyroObject> original, final Collection<? extends IPyroObject> pastedClone) {
		assert pastedClone.size() >= original.size();

		final Map<IPyroObject, IPyroObject> r = new IdentityHashMap<>();

		final var cloneIx = pastedClone.iterator();
		final var ix = original.iterator();
		while (ix.hasNext()) {
			r.put(cloneIx.next(), ix.next());
		}

		return r;
	}

	private boolean isKeyedByName(final Object o) {
		return Util.isKeyedByName(d_mediator, o);
	}

	/**
	 * Requires an earlier copying run, because only that builds d_copyTask.
	 */
	private void undoCopyTask() {
		assert d_copyTask != null;
		d_copyTask.undo();
	}

	private void runMoveTask() {
		final var affectedSources = Hierarchy.flatten(d_objs, IPyroGeomSrc.class);

		// Saved only once, so a redo after undo cannot replace the true pre-move geometry with
		// already moved geometry.
		if (d_oldGeom == null) {
			d_oldGeom = new ArrayList<>(affectedSources.size());
			for (final var geomSource : affectedSources) {
				d_oldGeom.add(geomSource.getGeom());
			}
		}

		// An in-place move always uses iteration 1, the single step.
		final var transform = getXFormForIteration(1);
		final var transformInfo = transform.getInfo();
		for (final var geomSource : affectedSources) {
			final var oldGeom = geomSource.getGeom();

			final var newGeom = oldGeom.transform(transformInfo);
			geomSource.setGeom(newGeom);
		}
	}

	/**
	 * Restores by position, so it depends on flatten returning the sources in the same order as
	 * when they were saved.
	 */
	private void undoMoveTask() {
		assert d_oldGeom != null;
		int i = 0;
		for (final var geomSource : Hierarchy.flatten(d_objs, IPyroGeomSrc.class)) {
			final var oldGeom = d_oldGeom.get(i++);
			geomSource.setGeom(oldGeom);
		}
	}

	@Override
	public void run() {
		d_mediator.pauseUpdates();
		// n = 0 means an in-place move; any other value takes the copying path.
		if (d_n == 0) {
			runMoveTask();
		} else {
			runCopyTask();
		}
		d_mediator.resumeUpdates();
	}

	@Override
	public void undo() {
		d_mediator.pauseUpdates();
		if (d_n == 0) {
			undoMoveTask();
		} else {
			undoCopyTask();
		}
		d_mediator.resumeUpdates();
	}
}
