/* Stand-in for the thunderheadeng utility layer: collections. */
package thunderheadeng.util;

/** Collections. */
public interface IFilteredCollection<T> extends java.util.Collection<T>
{
}
