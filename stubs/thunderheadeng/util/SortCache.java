/* Stand-in for the thunderheadeng utility layer: indexed lists. */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** A fixed list of objects, optionally sorted, that finds the index of a member quickly. */
public class SortCache<T>
{
    private final List<T> d_list;
    private final Map<Object, Integer> d_identityIx = new IdentityHashMap<>();
    private final Map<Object, Integer> d_equalIx = new HashMap<>();

    /** The objects in the order given. */
    public SortCache(Collection<? extends T> objs)
    {
        this(objs, false);
    }

    /** The objects, sorted by their natural order if sort is set. */
    @SuppressWarnings("unchecked")
    public SortCache(Collection<? extends T> objs, boolean sort)
    {
        this(objs, sort ? (Comparator<? super T>) Comparator.naturalOrder() : null);
    }

    /** The objects sorted by the comparator. */
    public SortCache(Collection<? extends T> objs, Comparator<? super T> comp)
    {
        d_list = new ArrayList<>(objs);
        if (comp != null)
            d_list.sort(comp);
        for (int i = d_list.size() - 1; i >= 0; i--)
        {
            d_identityIx.put(d_list.get(i), i);
            d_equalIx.put(d_list.get(i), i);
        }
    }

    public int size() { return d_list.size(); }

    public T get(int i) { return d_list.get(i); }

    /** The index of the object (the same one, else an equal one); -1 if absent. */
    public int indexOf(Object o)
    {
        Integer i = d_identityIx.get(o);
        if (i == null)
            i = d_equalIx.get(o);
        return i == null ? -1 : i;
    }

    /**
     * Binary search for the key with a comparator that compares members with it; the list must be
     * ordered by that comparator. As {@link Collections#binarySearch}.
     */
    @SuppressWarnings("unchecked")
    public int findGeneric(Object key, Comparator<Object> comp)
    {
        return Collections.binarySearch((List<Object>) d_list, key, comp);
    }
}
