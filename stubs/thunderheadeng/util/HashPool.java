/* Stand-in for the thunderheadeng utility layer: pools of shared values. */
package thunderheadeng.util;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/** Shares equal values: hands out one instance for all equal ones, held only while in use. */
public class HashPool<T>
{
    private final Map<T, WeakReference<T>> d_pool = new WeakHashMap<>();

    /** The pooled instance equal to val; val itself, now pooled, if there is none. */
    public synchronized T getExisting(T val)
    {
        WeakReference<T> ref = d_pool.get(val);
        T t = ref == null ? null : ref.get();
        if (t == null)
            d_pool.put(t = val, new WeakReference<>(val));
        return t;
    }
}
