/* Stand-in for the thunderheadeng utility layer: small sets. */
package thunderheadeng.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** A small set kept in a list, whose members compare with the given equality strategy. */
public class ListSet<T> extends AbstractSet<T>
{
    private final JavaHasher<? super T> d_hasher;
    private final List<T> d_list = new ArrayList<>();

    public ListSet(JavaHasher<? super T> hasher, Collection<? extends T> objs)
    {
        d_hasher = hasher;
        addAll(objs);
    }

    @Override public Iterator<T> iterator() { return d_list.iterator(); }
    @Override public int size() { return d_list.size(); }

    @Override
    @SuppressWarnings("unchecked")
    public boolean contains(Object o)
    {
        for (T t : d_list)
            if (d_hasher.equal(t, (T) o))
                return true;
        return false;
    }

    @Override
    public boolean add(T o)
    {
        if (contains(o))
            return false;
        return d_list.add(o);
    }
}
