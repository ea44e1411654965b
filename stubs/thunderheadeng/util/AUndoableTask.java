/* Stand-in for the thunderheadeng utility layer: undoable tasks. */
package thunderheadeng.util;

/** Base of tasks that can be undone; subclasses write run and undo. */
public abstract class AUndoableTask implements Task
{
    @Override
    public boolean canUndo() { return true; }

    @Override
    public int getEst() { return 1; }
}
