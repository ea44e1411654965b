/* Stand-in for the thunderheadeng utility layer: a pair of values. */
package thunderheadeng.util;

/** A pair of values. */
public class Pair<A, B> implements java.io.Serializable
{
}
