/* Stand-in for the thunderheadeng utility layer: undoable tasks. */
package thunderheadeng.util;

/** The task that does nothing. */
public class EmptyTask implements Task
{
    public static final EmptyTask INSTANCE = new EmptyTask();

    @Override public void run() {}
    @Override public void undo() {}
    @Override public boolean canUndo() { return true; }
    @Override public int getEst() { return 0; }
}
