/* Stand-in for the thunderheadeng utility layer: sets of typed properties. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.HashMap;

/** A property set kept in a map from the keys' key objects to the values. */
public class PropertySet implements IPropertySet, Serializable, Cloneable
{
    static final long serialVersionUID = 1L;

    private HashMap<Object, Object> d_vals = new HashMap<>();

    @Override
    public <T> void set(Prop<T> prop, T val) { d_vals.put(prop.key, val); }

    @Override
    public <T> void remove(Prop<T> prop) { d_vals.remove(prop.key); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Prop<T> prop) { return d_vals.containsKey(prop.key) ? (T) d_vals.get(prop.key) : prop.defVal; }

    @Override
    public <T> boolean isDefined(Prop<T> prop) { return d_vals.containsKey(prop.key); }

    /** A copy holding the same values. */
    @Override
    @SuppressWarnings("unchecked")
    public PropertySet clone()
    {
        try
        {
            PropertySet c = (PropertySet) super.clone();
            c.d_vals = (HashMap<Object, Object>) d_vals.clone();
            return c;
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) { return o instanceof PropertySet && d_vals.equals(((PropertySet) o).d_vals); }

    @Override
    public int hashCode() { return d_vals.hashCode(); }

    @Override
    public String toString() { return d_vals.toString(); }
}
