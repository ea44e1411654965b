/* Stand-in for the thunderheadeng utility layer: a set that compares by identity and keeps insertion order. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/** A set whose members are compared by identity (==), iterated in insertion order. */
public class LinkedIdentityHashSet<T> extends AbstractSet<T> implements Serializable, Cloneable
{
    static final long serialVersionUID = 1L;

    private LinkedIdentityHashMap<T, Boolean> d_map;

    public LinkedIdentityHashSet()
    {
        d_map = new LinkedIdentityHashMap<>();
    }

    public LinkedIdentityHashSet(int capacity)
    {
        d_map = new LinkedIdentityHashMap<>(capacity);
    }

    public LinkedIdentityHashSet(Collection<? extends T> c)
    {
        this(Math.max(16, c.size() * 2));
        addAll(c);
    }

    @Override public Iterator<T> iterator() { return d_map.keySet().iterator(); }
    @Override public int size() { return d_map.size(); }
    @Override public boolean contains(Object o) { return d_map.containsKey(o); }
    @Override public boolean add(T o) { return d_map.put(o, Boolean.TRUE) == null; }
    @Override public boolean remove(Object o) { return d_map.remove(o) != null; }
    @Override public void clear() { d_map.clear(); }

    @Override
    @SuppressWarnings("unchecked")
    public LinkedIdentityHashSet<T> clone()
    {
        try
        {
            LinkedIdentityHashSet<T> c = (LinkedIdentityHashSet<T>) super.clone();
            c.d_map = d_map.clone();
            return c;
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }
}
