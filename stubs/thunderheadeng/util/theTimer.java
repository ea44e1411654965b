/* Stand-in for the thunderheadeng utility layer: a stop watch. */
package thunderheadeng.util;

/** A stop watch. */
public class theTimer
{
}
