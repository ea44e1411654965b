/* Stand-in for the thunderheadeng utility layer: undoable tasks. */
package thunderheadeng.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Runs tasks and keeps the undo and redo history. A task that cannot be undone clears the history,
 * since the tasks in it no longer fit the model.
 */
public class TaskManager
{
    private final Deque<Entry> d_undo = new ArrayDeque<>();
    private final Deque<Entry> d_redo = new ArrayDeque<>();

    /** Runs the task and records it for undo under the description. */
    public void exec(Task task, String description)
    {
        task.run();
        d_redo.clear();
        if (task.canUndo())
            d_undo.push(new Entry(task, description));
        else
            d_undo.clear();
    }

    /** Runs the task without recording it. */
    public void run(Task task)
    {
        task.run();
    }

    /** Undoes the last task run, if any. */
    public void undo()
    {
        Entry e = d_undo.poll();
        if (e != null)
        {
            e.task.undo();
            d_redo.push(e);
        }
    }

    /** Runs again the last task undone, if any. */
    public void redo()
    {
        Entry e = d_redo.poll();
        if (e != null)
        {
            e.task.run();
            d_undo.push(e);
        }
    }

    private static final class Entry
    {
        final Task task;
        final String description;

        Entry(Task task, String description)
        {
            this.task = task;
            this.description = description;
        }
    }
}
