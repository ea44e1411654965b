/* Stand-in for the thunderheadeng utility layer: ranges of allowed values. */
package thunderheadeng.util;

/** A range of allowed values. */
public interface ValueRange<T>
{
    /** True if the value lies in the range. */
    boolean checkValue(T value);

    /** The range in words, e.g. "> 0" or ">= 0 and <= 100". */
    String describeRange();
}
