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
    private final Deque<Task> d_undo = new ArrayDeque<>();
    private final Deque<Task> d_redo = new ArrayDeque<>();

    /** Runs the task and records it for undo (the description names it to the user). */
    public void exec(Task task, String description)
    {
        task.run();
        d_redo.clear();
        if (task.canUndo())
            d_undo.push(task);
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
        Task t = d_undo.poll();
        if (t != null)
        {
            t.undo();
            d_redo.push(t);
        }
    }

    /** Runs again the last task undone, if any. */
    public void redo()
    {
        Task t = d_redo.poll();
        if (t != null)
        {
            t.run();
            d_undo.push(t);
        }
    }
}
