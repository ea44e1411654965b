/* Stand-in for the thunderheadeng utility layer: predicates. */
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;

/** Predicates that accept or reject given objects. */
public final class Filters
{
    private Filters() {}

    public static <T> Predicate<T> acceptAll() { return Predicates.alwaysTrue(); }

    /** Accepts every object of the class (the predicate is only asked about such objects). */
    public static <T> Predicate<T> acceptAll(Class<T> cls) { return Predicates.alwaysTrue(); }

    public static <T> Predicate<T> rejectAll() { return Predicates.alwaysFalse(); }

    /** Rejects every object of the class (the predicate is only asked about such objects). */
    public static <T> Predicate<T> rejectAll(Class<T> cls) { return Predicates.alwaysFalse(); }

    /** Accepts the members of the collection (by equals). */
    public static <T> Predicate<T> accept(Collection<?> objs) { return objs::contains; }

    /** Accepts the given objects (by equals). */
    public static <T> Predicate<T> accept(Object... objs) { return accept(Arrays.asList(objs)); }

    /** Accepts everything but the members of the collection (by equals). */
    public static <T> Predicate<T> reject(Collection<?> objs) { return o -> !objs.contains(o); }

    /** Accepts everything but the object (by equals). */
    public static <T> Predicate<T> reject(T obj) { return o -> !Objects.equals(o, obj); }

    /** Accepts everything but the given objects (by equals). */
    public static <T> Predicate<T> reject(Object... objs) { return reject(Arrays.asList(objs)); }

    @SafeVarargs
    public static <T> Predicate<T> and(Predicate<? super T>... ps) { return Predicates.and(ps); }
}
