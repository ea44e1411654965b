/* Stand-in for the thunderheadeng utility layer: predicates. */
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

/** Accepts the objects that are instances of any of the given classes. */
public class TypeFilter<T> implements Predicate<T>
{
    private final Class<?>[] d_types;

    public TypeFilter(Class<?>... types)
    {
        d_types = types.clone();
    }

    public TypeFilter(Collection<? extends Class<?>> types)
    {
        d_types = types.toArray(new Class<?>[0]);
    }

    @Override
    public boolean test(T o)
    {
        for (Class<?> c : d_types)
            if (c.isInstance(o))
                return true;
        return false;
    }

    @Override
    public String toString() { return "TypeFilter" + Arrays.toString(d_types); }
}
