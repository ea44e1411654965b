/* Stand-in for the thunderheadeng utility layer: undoable tasks. */
package thunderheadeng.util;

/** A unit of work that a {@link TaskManager} runs and, if it can, undoes and redoes. */
public interface Task
{
    /** Does (or redoes) the work. */
    void run();

    /** Reverts what run did. */
    void undo();

    boolean canUndo();

    /** A rough estimate of the amount of work. */
    int getEst();
}
