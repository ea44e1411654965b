package eltabex.gui.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.Tasks;

import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Task;

/**
 * Helpers of the output dialogs, which edit the whole list of a kind of output at once.
 */
public class guiOutputUtil
{
	/**
	 * @return the task making the container hold just the given objects: an object equal to one
	 *         it holds keeps the one held, the others are added and what is left is deleted
	 */
	public static <T extends IPyroObject> Task taskReplaceObjs(Composite<T> mgr, Collection<? extends T> objs)
	{
		// A copy, so the list being matched against does not change while the task is built.
		List<T> old = new ArrayList<T>(mgr.flatten());
		LinkedIdentityHashSet<T> kept = new LinkedIdentityHashSet<T>();
		List<T> toAdd = new ArrayList<T>();
		for (T n : objs)
		{
			T match = null;
			for (T o : old)
				if (!kept.contains(o) && o.equals(n))
				{
					match = o;
					break;
				}
			if (match != null)
				kept.add(match);
			else
				toAdd.add(n);
		}
		List<T> toRemove = new ArrayList<T>();
		for (T o : old)
			if (!kept.contains(o))
				toRemove.add(o);
		CompositeTask<PyroMod> task = new CompositeTask<PyroMod>(mgr.getDomain());
		// Deletion is queued before addition. If nothing changed, the task is empty.
		if (!toRemove.isEmpty())
			task.addTask(Tasks.delete(toRemove));
		if (!toAdd.isEmpty())
			task.addTask(new AddTask<T>(mgr, toAdd));
		return task;
	}
}
