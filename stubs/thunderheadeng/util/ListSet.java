/* Stand-in for the thunderheadeng utility layer: collections. */
package thunderheadeng.util;

/** Collections. */
public class ListSet<T> extends java.util.AbstractSet<T> implements java.io.Serializable
{
}
