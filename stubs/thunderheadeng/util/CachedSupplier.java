/* Stand-in for the thunderheadeng utility layer: lazily computed values. */
package thunderheadeng.util;

import java.util.function.Supplier;

/** Computes its value on the first get and hands out the same value after. */
public class CachedSupplier<T> implements Supplier<T>
{
    private Supplier<? extends T> d_src;
    private T d_val;

    public CachedSupplier(Supplier<? extends T> src)
    {
        d_src = src;
    }

    @Override
    public synchronized T get()
    {
        if (d_src != null)
        {
            d_val = d_src.get();
            d_src = null;
        }
        return d_val;
    }
}
