/* Stand-in for the thunderheadeng utility layer: undoable tasks. */
package thunderheadeng.util;

/** Base of tasks that say at construction whether they can be undone. */
public abstract class ATask implements Task
{
    private final boolean d_canUndo;

    protected ATask(boolean canUndo)
    {
        d_canUndo = canUndo;
    }

    @Override
    public boolean canUndo() { return d_canUndo; }

    @Override
    public int getEst() { return 1; }
}
