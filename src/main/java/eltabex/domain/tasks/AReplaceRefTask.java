package eltabex.domain.tasks;

import thunderheadeng.util.AUndoableTask;

/**
 * Undoable change of one reference: run sets the new value, undo the old one, both through
 * {@link #set(Object)}.
 */
public abstract class AReplaceRefTask<T> extends AUndoableTask {
	private final T d_old;
	private final T d_new;

	@SuppressWarnings("unchecked")
	public AReplaceRefTask(Object oldRef, Object newRef) {
		// The cast is unchecked, so a wrong type fails only later, when set uses it.
		d_old = (T) oldRef;
		d_new = (T) newRef;
	}

	/** Stores the reference. */
	protected abstract void set(T ref);

	@Override
	public void run() {
		set(d_new);
	}

	@Override
	public void undo() {
		set(d_old);
	}
}
