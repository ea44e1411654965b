package eltabex.legacy_2006_2.domain;

import thunderheadeng.util.AUndoableTask;

/** Renames an object of a 2006.2 model; undo restores the old name. */
public abstract class ASetNameTask extends AUndoableTask
{
	private final String d_name;
	private String d_old;

	protected ASetNameTask(String name)
	{
		d_name = name;
	}

	public abstract void setName(String name);

	protected abstract String getName();

	@Override
	public void run()
	{
		// The old name is read when the task runs, not when it is built, so undo restores the name
		// the object had just before this run.
		d_old = getName();
		setName(d_name);
	}

	@Override
	public void undo()
	{
		setName(d_old);
	}
}
