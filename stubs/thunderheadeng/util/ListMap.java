/* Stand-in for the thunderheadeng utility layer: collections. */
package thunderheadeng.util;

/** Collections. */
public class ListMap<K, V> extends java.util.AbstractMap<K, V> implements java.io.Serializable
{
}
