/* Stand-in for the thunderheadeng utility layer: maps that keep insertion order. */
package thunderheadeng.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map that iterates in insertion order. */
public class ListMap<K, V> extends LinkedHashMap<K, V>
{
    static final long serialVersionUID = 1L;

    public ListMap() {}

    public ListMap(Map<? extends K, ? extends V> m)
    {
        super(m);
    }
}
