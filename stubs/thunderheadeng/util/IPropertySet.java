/* Stand-in for the thunderheadeng utility layer: sets of typed properties. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/** Values stored under typed keys; a key that is not defined gives its default. */
public interface IPropertySet
{
    <T> void set(Prop<T> prop, T val);

    <T> void remove(Prop<T> prop);

    /** The value, or the key's default if it is not defined. */
    <T> T get(Prop<T> prop);

    <T> boolean isDefined(Prop<T> prop);

    /** Sets the value, or removes it if it equals the key's default. */
    default <T> void setIfNotDefault(Prop<T> prop, T val)
    {
        if (Objects.equals(val, prop.defVal))
            remove(prop);
        else
            set(prop, val);
    }

    /** A typed key: keys are equal when their key objects are. */
    class Prop<T> implements Serializable
    {
        static final long serialVersionUID = 1L;

        public final Object key;
        public final T defVal;

        public Prop(Object key, T defVal)
        {
            this.key = key;
            this.defVal = defVal;
        }

        @Override
        public boolean equals(Object o) { return o instanceof Prop && Objects.equals(key, ((Prop<?>) o).key); }

        @Override
        public int hashCode() { return Objects.hashCode(key); }

        @Override
        public String toString() { return String.valueOf(key); }
    }
}
