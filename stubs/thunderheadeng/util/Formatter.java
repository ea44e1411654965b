/* Stand-in for the thunderheadeng utility layer: number formatting. */
package thunderheadeng.util;

/** Number formatting. */
public class Formatter
{
}
