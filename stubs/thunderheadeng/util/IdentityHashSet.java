/* Stand-in for the thunderheadeng utility layer: a set that compares by identity. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

/** A set whose members are compared by identity (==). */
public class IdentityHashSet<T> extends AbstractSet<T> implements Serializable, Cloneable
{
    static final long serialVersionUID = 1L;

    private IdentityHashMap<T, Boolean> d_map;

    public IdentityHashSet()
    {
        d_map = new IdentityHashMap<>();
    }

    public IdentityHashSet(int capacity)
    {
        d_map = new IdentityHashMap<>(capacity);
    }

    public IdentityHashSet(Collection<? extends T> c)
    {
        this(Math.max(16, c.size()));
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
    public IdentityHashSet<T> clone()
    {
        try
        {
            IdentityHashSet<T> c = (IdentityHashSet<T>) super.clone();
            c.d_map = new IdentityHashMap<>(d_map);
            return c;
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }
}
