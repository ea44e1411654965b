/* Stand-in for the thunderheadeng utility layer: a set that holds its members weakly. */
package thunderheadeng.util;

import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set that holds its members weakly and compares them by identity. It iterates in insertion
 * order over a snapshot, so members may be added or removed while it is iterated.
 */
class WeakHashSet<T> extends AbstractSet<T>
{
    private final List<WeakReference<T>> d_refs = new ArrayList<>();

    private List<T> live()
    {
        List<T> rv = new ArrayList<>(d_refs.size());
        for (Iterator<WeakReference<T>> it = d_refs.iterator(); it.hasNext();)
        {
            T t = it.next().get();
            if (t == null)
                it.remove();
            else
                rv.add(t);
        }
        return rv;
    }

    @Override
    public Iterator<T> iterator()
    {
        Iterator<T> it = live().iterator();
        return new Iterator<T>()
        {
            T d_last;
            public boolean hasNext() { return it.hasNext(); }
            public T next() { return d_last = it.next(); }
            public void remove() { WeakHashSet.this.remove(d_last); }
        };
    }

    @Override public int size() { return live().size(); }

    @Override
    public boolean contains(Object o)
    {
        for (WeakReference<T> r : d_refs)
            if (r.get() == o)
                return true;
        return false;
    }

    @Override
    public boolean add(T o)
    {
        if (contains(o))
            return false;
        d_refs.add(new WeakReference<>(o));
        return true;
    }

    @Override
    public boolean remove(Object o) { return d_refs.removeIf(r -> r.get() == o); }

    @Override
    public void clear() { d_refs.clear(); }
}
