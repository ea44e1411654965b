/* Stand-in for the thunderheadeng legacy utility layer: the older identity map, now the same as thunderheadeng.util's. */
package thunderheadeng.legacy.v1.util;

/** A map whose keys are compared by identity, iterated in insertion order. */
public class LinkedIdentityHashMap<K, V> extends thunderheadeng.util.LinkedIdentityHashMap<K, V>
{
    static final long serialVersionUID = 1L;
}
