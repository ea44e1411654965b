/*
 * Swaps one set member for another and notifies the owner; undo puts the old member back.
 */
package eltabex.domain.tasks;

import java.util.Set;

import eltabex.domain.IPyroObject;

import thunderheadeng.util.AUndoableTask;

/**
 * Undoable replacement of one member of a set that an object holds (null removes it).
 */
public class SetReplacementTask<T> extends AUndoableTask {
	private final IPyroObject d_owner;
	private final Set<T> d_set;
	private final T d_old;
	private final T d_new;
	private boolean d_hadNew;

	@SuppressWarnings("unchecked")
	public SetReplacementTask(IPyroObject owner, Set<T> set, Object oldVal, Object newVal) {
		d_owner = owner;
		d_set = set;
		d_old = (T) oldVal;
		d_new = (T) newVal;
	}

	@Override
	public void run() {
		// Recorded first so undo removes the new value only if run added it; if it was already
		// present, undo leaves it.
		d_hadNew = d_new != null && d_set.contains(d_new);
		d_set.remove(d_old);
		if (d_new != null)
			d_set.add(d_new);
		d_owner.changedEvt();
	}

	@Override
	public void undo() {
		if (d_new != null && !d_hadNew)
			d_set.remove(d_new);
		d_set.add(d_old);
		d_owner.changedEvt();
	}
}
