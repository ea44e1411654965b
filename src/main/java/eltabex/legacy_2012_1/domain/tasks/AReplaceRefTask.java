package eltabex.legacy_2012_1.domain.tasks;

import eltabex.legacy_2012_1.domain.IPyroObject;

import thunderheadeng.util.AUndoableTask;

/**
 * Puts one object where another was referred to; undo puts the first back.
 */
public abstract class AReplaceRefTask<T extends IPyroObject> extends AUndoableTask
{
	private final IPyroObject d_dep;
	private final IPyroObject d_sub;

	protected AReplaceRefTask(IPyroObject dep, IPyroObject sub)
	{
		d_dep = dep;
		d_sub = sub;
	}

	/**
	 * This must store ref where the replaced object was referred to. It is called with the
	 * substitute on run and with the original on undo.
	 */
	protected abstract void set(T ref);

	/**
	 * The cast is unchecked, so a wrong type fails only inside set.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void run()
	{
		set((T) d_sub);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void undo()
	{
		set((T) d_dep);
	}
}
