/*
 * Moves objects to a given position among the target's members, building on the move records of
 * DeletePreserveTask. doAction finds the last member before the insertion index that is not being
 * moved, calls the superclass run, and then reinserts the moved objects just after that anchor, or
 * at the front if there is none. Both run and undo perform the structural change while updates are
 * paused. Afterwards they fire children-changed events on the target and on each old parent, and
 * parent-changed events on each moved object.
 */
package eltabex.domain.tasks;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Moves objects to the specified location in their parent.
 *
 */
public class ReorderObjectsTask
	extends DeletePreserveTask {

	private final IPyroObject d_target;
	private final int d_insertPt;

	/** Creates a reorder task which moves {@code objs} into model object {@code destAndTarget} at index {@code ix}.*/
	public ReorderObjectsTask(final IPyroObject destAndTarget, final int ix, final IPyroObject... objs) {
		this(destAndTarget, ix, Arrays.asList(objs));
	}

	/** Creates a reorder task which moves {@code objs} into model object {@code destAndTarget} at index {@code ix}.*/
	public ReorderObjectsTask(final IPyroObject destAndTarget, final int ix, final Collection<? extends IPyroObject> objs) {
		super(objs);
		d_target = destAndTarget;
		d_insertPt = ix;
	}

	@Override
	public void undo() {
		run(false);
	}

	@Override
	public void run() {
		run(true);
	}

	public void run(final boolean doAction) {
		((PyroMod)d_target.getDomain()).pauseUpdates(false);
		if (doAction)
			doAction();
		else
			undoAction();
		((PyroMod)d_target.getDomain()).resumeUpdates();

		((PyroMod)d_target.getDomain()).pauseUpdates();
		// Events fire in a separate paused block after the structural change, so listeners see the
		// final arrangement.
		d_target.changedEvt(PyroMod.EVT_CHILDREN_CHANGED);
		for (final MoveRecord i : getRecords()) {
			i.oldParent.changedEvt(PyroMod.EVT_CHILDREN_CHANGED);
			i.moveObj.changedEvt(PyroMod.EVT_PARENT_CHANGED);
		}
		((PyroMod)d_target.getDomain()).resumeUpdates();
	}

	public void doAction() {
		final Set<IPyroObject> reordered = new LinkedIdentityHashSet<IPyroObject>();
		for (final MoveRecord i : getRecords())
			reordered.add(i.moveObj);

		IPyroObject lastStationary = null;
		final Iterator<IPyroObject> it = d_target.getMembers().iterator();
		// Only members before the insertion index are scanned, and moved objects are skipped so
		// the anchor stays in place.
		for (int c = 0; it.hasNext() && c < d_insertPt; ++c) {
			final IPyroObject i = it.next();
			if (!(reordered.contains(i))) lastStationary = i;
		}

		super.run();

		// Becomes the anchor's position plus one: if members are then [B,C,D] with anchor C, the
		// loop stops at 2 and the moved objects go before D.
		int insertLoc = 0;
		if (lastStationary != null) {
			insertLoc = 1;
			for (final Iterator<IPyroObject> i = d_target.getMembers().iterator(); i.hasNext(); ++insertLoc) {
				if (i.next() == lastStationary) break;
			}
		}

		new InsertTask<IPyroObject>(d_target, insertLoc, reordered).run();
	}

	public void undoAction() {
		final List<MoveRecord> mv = getRecords();

		//Pull out
		for (int i = mv.size() - 1; i >= 0; --i) {
			final MoveRecord mr = mv.get(i);
			TVEntryPoints.ep(d_target).remove(d_target, mr.moveObj);
		}

		super.undo();
	}
}
