/* Stand-in for the thunderheadeng utility layer: network paths. */
package thunderheadeng.util;

/** Network paths. */
public final class UncUtil
{
}
