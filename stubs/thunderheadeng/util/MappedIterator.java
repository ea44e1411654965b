/* Stand-in for the thunderheadeng utility layer: collections. */
package thunderheadeng.util;

/** Collections. */
public class MappedIterator<A, B> implements java.util.Iterator<B>
{
}
