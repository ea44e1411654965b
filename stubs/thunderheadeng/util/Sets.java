/* Stand-in for the thunderheadeng utility layer: collections. */
package thunderheadeng.util;

/** Collections. */
public final class Sets
{
}
