/* Stand-in for the thunderheadeng utility layer: undoable tasks. */
package thunderheadeng.util;

/**
 * Base of tasks that run once and cannot be undone; a {@link TaskManager} that runs one forgets its
 * undo and redo history, since the tasks there no longer fit the model.
 */
public abstract class AOneTimeTask implements Task
{
    @Override
    public boolean canUndo() { return false; }

    /** Does nothing: the task cannot be undone. */
    @Override
    public void undo() {}

    @Override
    public int getEst() { return 1; }
}
