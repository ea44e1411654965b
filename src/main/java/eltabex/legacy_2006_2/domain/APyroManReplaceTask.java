/*
 * Runs an undoable swap of records through the subclass add and remove hooks, using copies of both
 * lists taken at construction. Run removes before it adds, and undo removes the added records
 * before restoring the removed ones, so a record in both lists ends up present either way.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import thunderheadeng.util.AUndoableTask;

/** Removes some records of a 2006.2 list and adds others; undo does the reverse. */
public abstract class APyroManReplaceTask<K, V extends Serializable> extends AUndoableTask
{
	private final List<V> d_removed;
	private final List<V> d_added;

	protected APyroManReplaceTask(IPyroManager<K, V> list, List<V> removed, List<V> added)
	{
		d_removed = new ArrayList<>(removed);
		d_added = new ArrayList<>(added);
	}

	public abstract boolean add(V record);

	public abstract boolean remove(V record);

	@Override
	public void run()
	{
		for (V r : d_removed)
			remove(r);
		for (V r : d_added)
			add(r);
	}

	@Override
	public void undo()
	{
		for (V r : d_added)
			remove(r);
		for (V r : d_removed)
			add(r);
	}
}
