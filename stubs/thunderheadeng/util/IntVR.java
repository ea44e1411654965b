/* Stand-in for the thunderheadeng utility layer: ranges of allowed values. */
package thunderheadeng.util;

/** A range of allowed integers. */
public class IntVR extends NumberVR<Integer>
{
    static final long serialVersionUID = 1L;

    public static final IntVR UNBOUNDED = new IntVR(null, null, true, true);

    public IntVR(Integer min, Integer max, boolean minIncl, boolean maxIncl)
    {
        super(min, max, minIncl, maxIncl);
    }

    /** Values above min (inclusive or not), with no upper bound. */
    public static IntVR above(int min, boolean incl) { return new IntVR(min, null, incl, true); }

    public static IntVR between(int min, int max, boolean minIncl, boolean maxIncl) { return new IntVR(min, max, minIncl, maxIncl); }
}
