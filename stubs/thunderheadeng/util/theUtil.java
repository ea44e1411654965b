/* Stand-in for the thunderheadeng utility layer: static helpers. */
package thunderheadeng.util;

/** Static helpers. */
public final class theUtil
{
}
