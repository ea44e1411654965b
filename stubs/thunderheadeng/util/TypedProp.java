/* Stand-in for the thunderheadeng utility layer: typed property keys. */
package thunderheadeng.util;

/** A property key together with the type and default of its value. */
public class TypedProp<T>
{
    public final String key;
    public final T defVal;

    public TypedProp(String key, T defVal)
    {
        this.key = key;
        this.defVal = defVal;
    }

    /** A property without default. */
    public TypedProp(String key, Class<T> type)
    {
        this(key, (T) null);
    }

    @Override
    public String toString() { return key; }
}
