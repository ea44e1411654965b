/* Stand-in for the thunderheadeng utility layer: ranges of allowed values. */
package thunderheadeng.util;

import java.io.Serializable;

/** A range of allowed numbers; each bound may be open or closed, or absent (null). */
public class NumberVR<N extends Number & Comparable<N>> implements ValueRange<N>, Serializable
{
    static final long serialVersionUID = 1L;

    public final N min, max;
    public final boolean minIncl, maxIncl;

    public NumberVR(N min, N max, boolean minIncl, boolean maxIncl)
    {
        this.min = min;
        this.max = max;
        this.minIncl = minIncl;
        this.maxIncl = maxIncl;
    }

    @Override
    public boolean checkValue(N v)
    {
        return v != null
            && (min == null || (minIncl ? v.compareTo(min) >= 0 : v.compareTo(min) > 0))
            && (max == null || (maxIncl ? v.compareTo(max) <= 0 : v.compareTo(max) < 0));
    }

    @Override
    public String describeRange()
    {
        String lo = (minIncl ? ">= " : "> ") + format(min);
        String hi = (maxIncl ? "<= " : "< ") + format(max);
        return min == null ? (max == null ? "any value" : hi) : max == null ? lo : lo + " and " + hi;
    }

    private static String format(Number n) { return n instanceof Double ? Global.format(n.doubleValue()) : String.valueOf(n); }

    @Override
    public String toString() { return describeRange(); }
}
