/* Stand-in for the thunderheadeng utility layer: property files. */
package thunderheadeng.util;

/** Property files. */
public class TeciProps
{
}
