/* Stand-in for the thunderheadeng utility layer: a set that compares by identity and keeps insertion order. */
package thunderheadeng.util;

import java.util.Collection;

/** A set whose members are compared by identity (==), iterated in insertion order. */
public class LinkedIdentityHashSet<T> extends AMapSet<T>
{
    static final long serialVersionUID = 1L;

    public LinkedIdentityHashSet()
    {
        super(new LinkedIdentityHashMap<>());
    }

    public LinkedIdentityHashSet(int capacity)
    {
        super(new LinkedIdentityHashMap<>(capacity));
    }

    public LinkedIdentityHashSet(Collection<? extends T> c)
    {
        this(Math.max(16, c.size() * 2));
        addAll(c);
    }
}
