/* Stand-in for the thunderheadeng utility layer: progress of long work. */
package thunderheadeng.util;

/** The progress of a piece of work, which the user may cancel. */
public class TaskProgress
{
    private volatile boolean d_cancelled;

    public void cancel() { d_cancelled = true; }

    public boolean isCancelled() { return d_cancelled; }

    /** @throws CancelledException if the work was cancelled */
    public void checkCancelled() throws CancelledException
    {
        if (d_cancelled)
            throw new CancelledException();
    }
}
