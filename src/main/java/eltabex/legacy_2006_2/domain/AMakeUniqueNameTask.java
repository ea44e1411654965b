package eltabex.legacy_2006_2.domain;

import java.util.Collection;

import eltabex.legacy_2006_2.PyroMod;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;

/** Gives a record of a 2006.2 list a name no other record of it has; undo restores the name. */
public abstract class AMakeUniqueNameTask<T> extends AUndoableTask
{
	private final T d_record;
	private Task d_rename;

	protected AMakeUniqueNameTask(Collection<PyroMod> domains, T record)
	{
		d_record = record;
	}

	/** @return the task that renames the record */
	protected abstract Task taskMakeUnique(T record);

	@Override
	public void run()
	{
		// The rename task is built when run, not at construction. A null means there is nothing to
		// rename, and undo then does nothing.
		d_rename = taskMakeUnique(d_record);
		if (d_rename != null)
			d_rename.run();
	}

	@Override
	public void undo()
	{
		if (d_rename != null)
			d_rename.undo();
	}
}
