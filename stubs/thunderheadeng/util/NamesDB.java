/* Stand-in for the thunderheadeng utility layer: unique names. */
package thunderheadeng.util;

/** Unique names. */
public class NamesDB
{
}
