/* Stand-in for the thunderheadeng utility layer: ranges of allowed values. */
package thunderheadeng.util;

/** A range of allowed doubles. */
public class DoubleVR extends NumberVR<Double>
{
    static final long serialVersionUID = 1L;

    public static final DoubleVR UNBOUNDED = new DoubleVR(null, null, true, true);

    public DoubleVR(Double min, Double max, boolean minIncl, boolean maxIncl)
    {
        super(min, max, minIncl, maxIncl);
    }

    /** Values above min (inclusive or not), with no upper bound. */
    public static DoubleVR above(double min, boolean incl) { return new DoubleVR(min, null, incl, true); }

    public static DoubleVR between(double min, double max, boolean minIncl, boolean maxIncl) { return new DoubleVR(min, max, minIncl, maxIncl); }
}
