/* Stand-in for the thunderheadeng utility layer: collections. */
package thunderheadeng.util;

import java.util.Arrays;
import java.util.HashSet;

/** Sets made from arrays. */
public final class Sets
{
    private Sets() {}

    @SafeVarargs
    public static <T> HashSet<T> fromArrayHS(T... objs) { return new HashSet<>(Arrays.asList(objs)); }

    /** An identity set of the objects. */
    @SafeVarargs
    public static <T> IdentityHashSet<T> fromArrayIHS(T... objs) { return new IdentityHashSet<>(Arrays.asList(objs)); }
}
