/* Stand-in for the thunderheadeng utility layer: static helpers for comparisons, collections and reflection. */
package thunderheadeng.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** Static helpers: null-safe equality, tolerant comparisons, filtering and mapping, arrays, reflection. */
public final class theUtil
{
    private theUtil() {}

    /** Compares two doubles. */
    public interface DoubleComparator
    {
        int compare(double d1, double d2);
    }

    // ---- equality and hashing -------------------------------------------------------------

    /** Null-safe equality; arrays compare by content. */
    public static boolean equal(Object a, Object b) { return Objects.deepEquals(a, b); }

    /** Null-safe hash code; arrays hash by content. */
    public static int hashCode(Object o) { return Arrays.deepHashCode(new Object[] { o }); }

    public static boolean contains(Object o, Object[] objs) { return Arrays.asList(objs).contains(o); }

    // ---- comparisons with a tolerance ----------------------------------------------------------

    public static boolean eq(double a, double b, double eps) { return Math.abs(a - b) <= eps; }
    public static boolean lt(double a, double b, double eps) { return a < b - eps; }
    public static boolean le(double a, double b, double eps) { return a <= b + eps; }
    public static boolean gt(double a, double b, double eps) { return a > b + eps; }
    public static boolean ge(double a, double b, double eps) { return a >= b - eps; }

    public static boolean eq0(double a, double eps) { return eq(a, 0, eps); }
    public static boolean lt0(double a, double eps) { return lt(a, 0, eps); }
    public static boolean le0(double a, double eps) { return le(a, 0, eps); }
    public static boolean gt0(double a, double eps) { return gt(a, 0, eps); }
    public static boolean ge0(double a, double eps) { return ge(a, 0, eps); }

    /** 0 if the values are within eps, else -1 or 1. */
    public static int compare(double a, double b, double eps) { return eq(a, b, eps) ? 0 : a < b ? -1 : 1; }

    /** The spacing of floats near f. */
    public static float floatResolution(float f) { return Math.ulp(f); }

    /** The angle rounded to the nearest multiple of step, in the unit. */
    public static UnitDouble roundAngle(UnitDouble angle, UnitDouble step, Unit<?> unit)
    {
        double s = step.getValue(unit);
        return new UnitDouble(Math.round(angle.getValue(unit) / s) * s, unit);
    }

    // ---- filtering, mapping, sorting ----------------------------------------------------------

    public static <T> IFilteredCollection<T> filter(Collection<? extends T> c, Predicate<? super T> p) { return filterInto(new FilteredList<>(), c, p); }
    public static <T> IFilteredCollection.OfList<T> filter(List<? extends T> c, Predicate<? super T> p) { return filterInto(new FilteredList<>(), c, p); }
    public static <T> IFilteredCollection.OfSet<T> filter(Set<? extends T> c, Predicate<? super T> p) { return filterInto(new FilteredSet<>(c), c, p); }

    public static <T> IFilteredCollection<T> filter(Collection<?> c, Class<T> cls) { return filter(c, cls, Predicates.alwaysTrue()); }
    public static <T> IFilteredCollection.OfList<T> filter(List<?> c, Class<T> cls) { return filter(c, cls, Predicates.alwaysTrue()); }
    public static <T> IFilteredCollection.OfSet<T> filter(Set<?> c, Class<T> cls) { return filter(c, cls, Predicates.alwaysTrue()); }

    /** The members that are instances of the class and pass the predicate. */
    public static <T> IFilteredCollection<T> filter(Collection<?> c, Class<? super T> cls, Predicate<? super T> p) { return filterInto(new FilteredList<>(), c, typed(cls, p)); }
    public static <T> IFilteredCollection.OfList<T> filter(List<?> c, Class<? super T> cls, Predicate<? super T> p) { return filterInto(new FilteredList<>(), c, typed(cls, p)); }
    public static <T> IFilteredCollection.OfSet<T> filter(Set<?> c, Class<? super T> cls, Predicate<? super T> p) { return filterInto(new FilteredSet<>(c), c, typed(cls, p)); }

    @SuppressWarnings("unchecked")
    private static <T> Predicate<Object> typed(Class<?> cls, Predicate<? super T> p)
    {
        return o -> cls.isInstance(o) && p.test((T) o);
    }

    @SuppressWarnings("unchecked")
    private static <T, C extends Filtered<T>> C filterInto(C out, Collection<?> c, Predicate<?> p)
    {
        Predicate<Object> pred = (Predicate<Object>) p;
        boolean excl = true;
        for (Object o : c)
        {
            if (pred.test(o))
                out.add((T) o);
            else
                excl = false;
        }
        out.setExclusive(excl);
        return out;
    }

    private interface Filtered<T> extends IFilteredCollection<T>
    {
        void setExclusive(boolean excl);
    }

    private static final class FilteredList<T> extends ArrayList<T> implements Filtered<T>, IFilteredCollection.OfList<T>
    {
        static final long serialVersionUID = 1L;
        private boolean d_exclusive;
        public boolean isExclusive() { return d_exclusive; }
        public void setExclusive(boolean excl) { d_exclusive = excl; }
    }

    private static final class FilteredSet<T> extends AbstractSet<T> implements Filtered<T>, IFilteredCollection.OfSet<T>
    {
        private final Set<T> d_set;
        private boolean d_exclusive;

        /** Compares by identity when the source set does. */
        FilteredSet(Set<?> src)
        {
            d_set = src instanceof IdentityHashSet || src instanceof LinkedIdentityHashSet
                || src instanceof LinkedIdentityHashMap.KeySet ? new LinkedIdentityHashSet<>() : new LinkedHashSet<>();
        }

        public boolean isExclusive() { return d_exclusive; }
        public void setExclusive(boolean excl) { d_exclusive = excl; }
        @Override public Iterator<T> iterator() { return d_set.iterator(); }
        @Override public int size() { return d_set.size(); }
        @Override public boolean contains(Object o) { return d_set.contains(o); }
        @Override public boolean add(T o) { return d_set.add(o); }
        @Override public boolean remove(Object o) { return d_set.remove(o); }
    }

    /** The function applied to every member, in order. */
    public static <A, B> List<B> map(Collection<? extends A> c, Function<? super A, ? extends B> f)
    {
        List<B> rv = new ArrayList<>(c.size());
        for (A a : c)
            rv.add(f.apply(a));
        return rv;
    }

    /**
     * A live view of the set through a one-to-one function; back maps a value of the view to its
     * member of the set, so that contains stays cheap.
     */
    public static <A, B> Set<B> map(Set<A> set, Function<A, B> f, Function<B, A> back, Class<B> cls)
    {
        return new AbstractSet<B>()
        {
            public Iterator<B> iterator()
            {
                Iterator<A> it = set.iterator();
                return new Iterator<B>()
                {
                    public boolean hasNext() { return it.hasNext(); }
                    public B next() { return f.apply(it.next()); }
                };
            }
            public int size() { return set.size(); }
            public boolean contains(Object o) { return cls.isInstance(o) && set.contains(back.apply(cls.cast(o))); }
        };
    }

    /** The members sorted with the comparator. */
    public static <T> List<T> sort(Comparator<? super T> comp, Collection<? extends T> c)
    {
        List<T> rv = new ArrayList<>(c);
        rv.sort(comp);
        return rv;
    }

    public static <T> int binarySearch(List<? extends T> list, T key, Comparator<? super T> comp)
    {
        return Collections.binarySearch(list, key, comp);
    }

    /** As {@link Arrays#binarySearch(double[], double)}, with the comparator deciding the order. */
    public static int binarySearch(double[] a, double key, DoubleComparator comp)
    {
        int lo = 0, hi = a.length - 1;
        while (lo <= hi)
        {
            int mid = (lo + hi) >>> 1;
            int c = comp.compare(a[mid], key);
            if (c < 0)
                lo = mid + 1;
            else if (c > 0)
                hi = mid - 1;
            else
                return mid;
        }
        return -(lo + 1);
    }

    // ---- arrays -----------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<? extends T> c, Class<T> cls)
    {
        return c.toArray((T[]) Array.newInstance(cls, c.size()));
    }

    public static int[] toIntArray(Collection<Integer> c)
    {
        int[] rv = new int[c.size()];
        int i = 0;
        for (Integer v : c)
            rv[i++] = v;
        return rv;
    }

    /** The ints from start (inclusive) to end (exclusive). */
    public static int[] sequentialList(int start, int end)
    {
        int[] rv = new int[Math.max(0, end - start)];
        for (int i = 0; i < rv.length; i++)
            rv[i] = start + i;
        return rv;
    }

    /** True if all the values are the same. */
    public static boolean isUniform(int[] vals)
    {
        for (int v : vals)
            if (v != vals[0])
                return false;
        return true;
    }

    // ---- classes and reflection ----------------------------------------------------------------

    /**
     * The value mapped to the class or, failing that, to its nearest superclass or interface
     * (breadth first); null if none.
     */
    public static <V> V findObjectForClass(Map<? extends Class, V> map, Class<?> cls)
    {
        Deque<Class<?>> todo = new ArrayDeque<>();
        todo.add(cls);
        while (!todo.isEmpty())
        {
            Class<?> c = todo.poll();
            V v = map.get(c);
            if (v != null)
                return v;
            if (c.getSuperclass() != null)
                todo.add(c.getSuperclass());
            todo.addAll(Arrays.asList(c.getInterfaces()));
        }
        return null;
    }

    /** Sets a (final) field of the object, e.g. while it is being deserialized. */
    public static void assignFinalField(Object obj, Class<?> cls, String name, Object value)
    {
        try
        {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(obj, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** A deep copy made by serializing the object and reading it back. */
    @SuppressWarnings("unchecked")
    public static <T> T serialCopy(T obj) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(obj);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
        {
            return (T) in.readObject();
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException(e);
        }
    }
}
