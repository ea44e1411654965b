/*
 * Runs an undoable clear of a manager. Run snapshots every record the manager iterates over and
 * passes that snapshot to the subclass removeAll hook; undo passes the same snapshot to addAll.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import thunderheadeng.util.AUndoableTask;

/** Removes every record of a 2006.2 list; undo puts them back. */
public abstract class APyroManClearTask<K, V extends Serializable> extends AUndoableTask
{
	private final IPyroManager<K, V> d_list;
	private final List<V> d_records = new ArrayList<>();

	protected APyroManClearTask(IPyroManager<K, V> list)
	{
		d_list = list;
	}

	public abstract void addAll(Collection<V> records);

	public abstract void removeAll(Collection<V> records);

	@Override
	public void run()
	{
		d_records.clear();
		// The snapshot is a separate list, so removeAll never changes the collection being
		// iterated.
		for (V r : d_list)
			d_records.add(r);
		removeAll(d_records);
	}

	@Override
	public void undo()
	{
		addAll(d_records);
	}
}
