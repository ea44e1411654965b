/* Stand-in for the thunderheadeng utility layer: ranges of allowed values. */
package thunderheadeng.util;

import java.io.Serializable;

/** A range of allowed integers; each bound may be open, closed or absent. */
public class IntVR implements ValueRange<Integer>, Serializable
{
    static final long serialVersionUID = 1L;

    public static final IntVR UNBOUNDED = new IntVR(Integer.MIN_VALUE, Integer.MAX_VALUE, true, true);

    public final int min, max;
    public final boolean minIncl, maxIncl;

    public IntVR(int min, int max, boolean minIncl, boolean maxIncl)
    {
        this.min = min;
        this.max = max;
        this.minIncl = minIncl;
        this.maxIncl = maxIncl;
    }

    public static IntVR above(int min, boolean incl) { return new IntVR(min, Integer.MAX_VALUE, incl, true); }

    public static IntVR between(int min, int max, boolean minIncl, boolean maxIncl) { return new IntVR(min, max, minIncl, maxIncl); }

    @Override
    public boolean checkValue(Integer v)
    {
        return v != null && (minIncl ? v >= min : v > min) && (maxIncl ? v <= max : v < max);
    }

    @Override
    public String describeRange()
    {
        return DoubleVR.describe(Integer.toString(min), Integer.toString(max), min == Integer.MIN_VALUE, max == Integer.MAX_VALUE, minIncl, maxIncl);
    }

    @Override
    public String toString() { return describeRange(); }
}
