/* Stand-in for the thunderheadeng utility layer: undoable tasks. */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A task made of tasks, run in the order added and undone in reverse order. It keeps the domain
 * (or domains) the tasks work on, for subclasses.
 */
public class CompositeTask<T> implements Task
{
    private final Set<T> d_domains = new LinkedIdentityHashSet<>();
    private final List<Task> d_tasks = new ArrayList<>();
    private boolean d_queued;

    public CompositeTask(T domain)
    {
        d_domains.add(domain);
    }

    public void addTask(Task task) { d_tasks.add(task); }

    public Collection<T> getDomains() { return Collections.unmodifiableSet(d_domains); }

    /**
     * Called once, when the task first runs and before its tasks run, so that subclasses can add
     * tasks that depend on the state at that moment.
     */
    protected void queueBeginRuntimeTasks() {}

    @Override
    public void run()
    {
        if (!d_queued)
        {
            d_queued = true;
            queueBeginRuntimeTasks();
        }
        for (Task t : d_tasks)
            t.run();
    }

    @Override
    public void undo()
    {
        for (int i = d_tasks.size() - 1; i >= 0; i--)
            d_tasks.get(i).undo();
    }

    @Override
    public boolean canUndo()
    {
        for (Task t : d_tasks)
            if (!t.canUndo())
                return false;
        return true;
    }

    @Override
    public int getEst()
    {
        int est = 0;
        for (Task t : d_tasks)
            est += t.getEst();
        return est;
    }
}
