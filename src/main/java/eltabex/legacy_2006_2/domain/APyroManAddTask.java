/*
 * Runs an undoable add of a fixed batch of records through the subclass add and remove hooks,
 * using a copy of the records taken at construction. Run notes which adds succeeded, and undo
 * removes only those, so a record that add refused stays.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import thunderheadeng.util.AUndoableTask;

/** Adds records to a 2006.2 list; undo removes those it added. */
public abstract class APyroManAddTask<K, V extends Serializable> extends AUndoableTask
{
	private final List<V> d_records;
	private final List<V> d_added = new ArrayList<>();

	protected APyroManAddTask(IPyroManager<K, V> list, Collection<? extends V> records)
	{
		d_records = new ArrayList<>(records);
	}

	public abstract boolean add(V record);

	public abstract boolean remove(V record);

	@Override
	public void run()
	{
		d_added.clear();
		for (V r : d_records) {
			if (add(r))
				d_added.add(r);
		}
	}

	@Override
	public void undo()
	{
		for (V r : d_added)
			remove(r);
		d_added.clear();
	}
}
