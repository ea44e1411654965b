/* Stand-in for the thunderheadeng utility layer: counts over collections. */
package thunderheadeng.util;

import java.util.Collection;

/** Counts the members of a collection by type. */
public class CollectionMetrics
{
    private final Collection<?> d_objs;

    public CollectionMetrics(Collection<?> objs)
    {
        d_objs = objs;
    }

    /** The number of members that are instances of the class. */
    public int getNum(Class<?> cls)
    {
        int n = 0;
        for (Object o : d_objs)
            if (cls.isInstance(o))
                n++;
        return n;
    }
}
