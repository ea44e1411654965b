/* Stand-in for the thunderheadeng utility layer: a stop watch. */
package thunderheadeng.util;

/** A stop watch started when made. */
public class theTimer
{
    private final long d_start = System.nanoTime();

    /** The seconds since the timer was made. */
    public double curr() { return (System.nanoTime() - d_start) * 1e-9; }
}
