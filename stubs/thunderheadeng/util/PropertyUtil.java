/* Stand-in for the thunderheadeng utility layer: properties of several objects. */
package thunderheadeng.util;

/** Properties of several objects. */
public final class PropertyUtil
{
}
