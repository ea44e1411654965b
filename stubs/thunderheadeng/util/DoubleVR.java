/* Stand-in for the thunderheadeng utility layer: ranges of allowed values. */
package thunderheadeng.util;

import java.io.Serializable;

/** A range of allowed doubles; each bound may be open, closed or absent (infinite). */
public class DoubleVR implements ValueRange<Double>, Serializable
{
    static final long serialVersionUID = 1L;

    public static final DoubleVR UNBOUNDED = new DoubleVR(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, true, true);

    public final double min, max;
    public final boolean minIncl, maxIncl;

    public DoubleVR(double min, double max, boolean minIncl, boolean maxIncl)
    {
        this.min = min;
        this.max = max;
        this.minIncl = minIncl;
        this.maxIncl = maxIncl;
    }

    /** Values above min (inclusive or not), with no upper bound. */
    public static DoubleVR above(double min, boolean incl) { return new DoubleVR(min, Double.POSITIVE_INFINITY, incl, true); }

    public static DoubleVR between(double min, double max, boolean minIncl, boolean maxIncl) { return new DoubleVR(min, max, minIncl, maxIncl); }

    @Override
    public boolean checkValue(Double v)
    {
        return v != null && (minIncl ? v >= min : v > min) && (maxIncl ? v <= max : v < max);
    }

    @Override
    public String describeRange() { return describe(Global.format(min), Global.format(max), min == Double.NEGATIVE_INFINITY, max == Double.POSITIVE_INFINITY, minIncl, maxIncl); }

    static String describe(String min, String max, boolean noMin, boolean noMax, boolean minIncl, boolean maxIncl)
    {
        String lo = (minIncl ? ">= " : "> ") + min;
        String hi = (maxIncl ? "<= " : "< ") + max;
        if (noMin && noMax)
            return "any value";
        return noMin ? hi : noMax ? lo : lo + " and " + hi;
    }

    @Override
    public String toString() { return describeRange(); }
}
