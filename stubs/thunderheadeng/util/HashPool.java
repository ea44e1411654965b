/* Stand-in for the thunderheadeng utility layer: shared values. */
package thunderheadeng.util;

/** Shared values. */
public class HashPool<T> implements java.io.Serializable
{
}
