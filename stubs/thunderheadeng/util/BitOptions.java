/* Stand-in for the thunderheadeng utility layer: bit flags. */
package thunderheadeng.util;

/** Bit flags. */
public class BitOptions implements java.io.Serializable
{
}
