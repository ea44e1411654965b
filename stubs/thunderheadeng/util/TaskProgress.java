/* Stand-in for the thunderheadeng utility layer: progress of long work. */
package thunderheadeng.util;

import java.util.concurrent.CancellationException;

/** The progress of a piece of work, which the user may cancel. */
public class TaskProgress
{
    private volatile boolean d_cancelled;

    public void cancel() { d_cancelled = true; }

    public boolean isCancelled() { return d_cancelled; }

    public boolean isRunning() { return !d_cancelled; }

    /** @throws CancellationException if the work was cancelled (for code that cannot throw checked exceptions) */
    public void check()
    {
        if (d_cancelled)
            throw new CancellationException();
    }

    /** @throws CancelledException if the work was cancelled */
    public void checkCancelled() throws CancelledException
    {
        if (d_cancelled)
            throw new CancelledException();
    }
}
