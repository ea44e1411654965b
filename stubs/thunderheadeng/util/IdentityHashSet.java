/* Stand-in for the thunderheadeng utility layer: a set that compares by identity. */
package thunderheadeng.util;

import java.util.Collection;
import java.util.IdentityHashMap;

/** A set whose members are compared by identity (==). */
public class IdentityHashSet<T> extends AMapSet<T>
{
    static final long serialVersionUID = 1L;

    public IdentityHashSet()
    {
        super(new IdentityHashMap<>());
    }

    public IdentityHashSet(int capacity)
    {
        super(new IdentityHashMap<>(capacity));
    }

    public IdentityHashSet(Collection<? extends T> c)
    {
        this(Math.max(16, c.size()));
        addAll(c);
    }
}
