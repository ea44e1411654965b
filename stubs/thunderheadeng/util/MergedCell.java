/* Stand-in for the thunderheadeng utility layer: merging of grid cells. */
package thunderheadeng.util;

/** Merging of grid cells. */
public class MergedCell<T>
{
}
