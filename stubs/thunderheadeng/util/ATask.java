/* Stand-in for the thunderheadeng utility layer: undoable tasks. */
package thunderheadeng.util;

/** Base of tasks that say at construction whether they can be undone. */
public abstract class ATask implements Task
{
    private final boolean d_canUndo;
    private final int d_est;

    protected ATask(boolean canUndo)
    {
        this(1, canUndo);
    }

    /** A task whose estimated work is est units. */
    protected ATask(int est, boolean canUndo)
    {
        d_est = est;
        d_canUndo = canUndo;
    }

    @Override
    public boolean canUndo() { return d_canUndo; }

    @Override
    public int getEst() { return d_est; }
}
