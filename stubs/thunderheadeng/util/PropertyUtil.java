/* Stand-in for the thunderheadeng utility layer: one property read from and written to many objects. */
package thunderheadeng.util;

import java.util.Collection;

/** Reads a property shared by a selection of objects, and writes it to all of them. */
public final class PropertyUtil
{
    private PropertyUtil() {}

    /** Returned by getProperty when the objects' values differ. */
    public static final Object NON_UNIFORM = new Object()
    {
        public String toString() { return "NON_UNIFORM"; }
    };

    /** Returned by getProperty (and by get) when an object lacks the property. */
    public static final Object NOT_SUPPORTED = new Object()
    {
        public String toString() { return "NOT_SUPPORTED"; }
    };

    /** A property of objects of type S, with values of type T. */
    public interface IProp<S, T>
    {
        boolean isSupported(Object obj);

        /** The value of the object, or NOT_SUPPORTED. */
        Object get(S obj);

        void set(S obj, T val);

        boolean equal(T a, T b);
    }

    /** A property of the objects of one class; values compare with {@link theUtil#equal}. */
    public abstract static class AProp<S, T> implements IProp<S, T>
    {
        private final Class<S> d_cls;

        protected AProp(Class<S> cls)
        {
            d_cls = cls;
        }

        @Override
        public boolean isSupported(Object obj) { return d_cls.isInstance(obj); }

        @Override
        public boolean equal(T a, T b) { return theUtil.equal(a, b); }
    }

    /**
     * The value all the objects share; NON_UNIFORM if they differ, NOT_SUPPORTED if any object (or
     * every object, for none) lacks it. Every object is asked.
     */
    @SuppressWarnings("unchecked")
    public static <S, T> Object getProperty(IProp<S, T> prop, Collection<? extends S> objs)
    {
        Object rv = null;
        boolean any = false, uniform = true, supported = true;
        for (S obj : objs)
        {
            Object v = prop.isSupported(obj) ? prop.get(obj) : NOT_SUPPORTED;
            if (v == NOT_SUPPORTED)
                supported = false;
            else if (!any)
            {
                rv = v;
                any = true;
            }
            else if (uniform && !prop.equal((T) rv, (T) v))
                uniform = false;
        }
        return !supported || !any ? NOT_SUPPORTED : uniform ? rv : NON_UNIFORM;
    }

    /** Writes the value to every object that has the property. */
    public static <S, T> void setProperty(IProp<S, T> prop, T val, Collection<? extends S> objs)
    {
        for (S obj : objs)
            if (prop.isSupported(obj))
                prop.set(obj, val);
    }
}
