/* Stand-in for the thunderheadeng utility layer: a map that compares keys by identity and keeps insertion order. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map whose keys are compared by identity (==), iterated in insertion order. */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable
{
    static final long serialVersionUID = 1L;

    private final LinkedHashMap<IdKey<K>, V> d_map;

    public LinkedIdentityHashMap()
    {
        d_map = new LinkedHashMap<>();
    }

    public LinkedIdentityHashMap(int capacity)
    {
        d_map = new LinkedHashMap<>(capacity);
    }

    public LinkedIdentityHashMap(Map<? extends K, ? extends V> m)
    {
        this(Math.max(16, m.size() * 2));
        putAll(m);
    }

    @Override public int size() { return d_map.size(); }
    @Override public boolean containsKey(Object key) { return d_map.containsKey(new IdKey<>(key)); }
    @Override public V get(Object key) { return d_map.get(new IdKey<>(key)); }
    @Override public V put(K key, V value) { return d_map.put(new IdKey<>(key), value); }
    @Override public V remove(Object key) { return d_map.remove(new IdKey<>(key)); }
    @Override public void clear() { d_map.clear(); }

    @Override
    public Set<K> keySet()
    {
        return new KeySet()
        {
            public Iterator<K> iterator()
            {
                Iterator<IdKey<K>> it = d_map.keySet().iterator();
                return new Iterator<K>()
                {
                    public boolean hasNext() { return it.hasNext(); }
                    public K next() { return it.next().key; }
                    public void remove() { it.remove(); }
                };
            }
            public int size() { return d_map.size(); }
            public boolean contains(Object o) { return containsKey(o); }
            public boolean remove(Object o)
            {
                if (!containsKey(o))
                    return false;
                LinkedIdentityHashMap.this.remove(o);
                return true;
            }
            public void clear() { d_map.clear(); }
        };
    }

    /** The type of the key set: compares by identity as the map does, which filters of it keep. */
    abstract class KeySet extends AbstractSet<K>
    {
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        return new AbstractSet<Map.Entry<K, V>>()
        {
            public Iterator<Map.Entry<K, V>> iterator()
            {
                Iterator<Map.Entry<IdKey<K>, V>> it = d_map.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>()
                {
                    public boolean hasNext() { return it.hasNext(); }
                    public void remove() { it.remove(); }
                    public Map.Entry<K, V> next()
                    {
                        Map.Entry<IdKey<K>, V> e = it.next();
                        return new AbstractMap.SimpleEntry<K, V>(e.getKey().key, e.getValue())
                        {
                            static final long serialVersionUID = 1L;
                            @Override public V setValue(V v)
                            {
                                super.setValue(v);
                                return e.setValue(v);
                            }
                        };
                    }
                };
            }
            public int size() { return d_map.size(); }
            public void clear() { d_map.clear(); }
        };
    }

    /** A key wrapper that compares by identity. */
    private static final class IdKey<K> implements Serializable
    {
        static final long serialVersionUID = 1L;

        final K key;

        @SuppressWarnings("unchecked")
        IdKey(Object key) { this.key = (K) key; }

        @Override public int hashCode() { return System.identityHashCode(key); }
        @Override public boolean equals(Object o) { return o instanceof IdKey && ((IdKey<?>) o).key == key; }
    }
}
