/* Stand-in for the thunderheadeng utility layer: filtered collections. */
package thunderheadeng.util;

import java.util.Collection;

/** The members of a collection that passed a filter. */
public interface IFilteredCollection<T> extends Collection<T>
{
    /** True if every member of the filtered collection passed the filter. */
    boolean isExclusive();

    /** A filtered list, in the order of the list it came from. */
    interface OfList<T> extends java.util.List<T>, IFilteredCollection<T> {}

    /** A filtered set. */
    interface OfSet<T> extends java.util.Set<T>, IFilteredCollection<T> {}
}
