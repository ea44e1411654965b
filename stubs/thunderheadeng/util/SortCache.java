/* Stand-in for the thunderheadeng utility layer: sorted lists. */
package thunderheadeng.util;

/** Sorted lists. */
public class SortCache<T>
{
}
