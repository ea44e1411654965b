/* Stand-in for the thunderheadeng utility layer: predicates. */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The shared always-true and always-false predicates (callers test for them by identity) and
 * their combinations.
 */
public final class Predicates
{
    private Predicates() {}

    private static final Predicate<Object> TRUE = o -> true;
    private static final Predicate<Object> FALSE = o -> false;

    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> alwaysTrue() { return (Predicate<T>) TRUE; }

    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> alwaysFalse() { return (Predicate<T>) FALSE; }

    /** True if p is the shared always-true predicate. */
    public static boolean alwaysTrue(Predicate<?> p) { return p == TRUE; }

    /** True if p is the shared always-false predicate. */
    public static boolean alwaysFalse(Predicate<?> p) { return p == FALSE; }

    /** True when all the predicates are. */
    @SafeVarargs
    public static <T> Predicate<T> and(Predicate<? super T>... ps)
    {
        List<Predicate<? super T>> list = new ArrayList<>();
        for (Predicate<? super T> p : ps)
        {
            if (p == FALSE)
                return alwaysFalse();
            if (p != TRUE)
                list.add(p);
        }
        if (list.isEmpty())
            return alwaysTrue();
        return o -> {
            for (Predicate<? super T> p : list)
                if (!p.test(o))
                    return false;
            return true;
        };
    }

    /** True when any of the predicates is. */
    @SafeVarargs
    public static <T> Predicate<T> or(Predicate<? super T>... ps)
    {
        List<Predicate<? super T>> list = new ArrayList<>();
        for (Predicate<? super T> p : ps)
        {
            if (p == TRUE)
                return alwaysTrue();
            if (p != FALSE)
                list.add(p);
        }
        if (list.isEmpty())
            return alwaysFalse();
        return o -> {
            for (Predicate<? super T> p : list)
                if (p.test(o))
                    return true;
            return false;
        };
    }
}
