/* Stand-in for the thunderheadeng utility layer: event channels that the domain fires and observes. */
package thunderheadeng.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The changes recorded for the objects of one exact class since the last notification. Changes
 * fold together: an object added and then removed in the same batch leaves no trace, one removed
 * and added back counts as changed, and changes to an added or removed object are part of that.
 */
public class EventChannel<T> extends AEventRec<T>
{
    /** The change key of a change given without keys. */
    public static final Object EVT_GENERAL = Events.EVT_GENERAL;

    private final Class<T> d_type;
    private final boolean d_identity;
    private final Set<T> d_added;
    private final Set<T> d_removed;
    private final Map<T, Set<Object>> d_changed;

    public EventChannel(Class<T> type, boolean identityObjHashes)
    {
        d_type = type;
        d_identity = identityObjHashes;
        d_added = newSet();
        d_removed = newSet();
        d_changed = identityObjHashes ? new LinkedIdentityHashMap<>() : new LinkedHashMap<>();
    }

    @Override
    protected <S> Set<S> newSet() { return d_identity ? new LinkedIdentityHashSet<>() : new LinkedHashSet<>(); }

    /** The class of the objects of this channel. */
    public Class<T> getObjectType() { return d_type; }

    /** @return true if the record changed */
    public boolean added(T obj)
    {
        if (d_removed.remove(obj))
            return changed(obj, EVT_GENERAL);
        d_changed.remove(obj);
        return d_added.add(obj);
    }

    /** @return true if the record changed */
    public boolean removed(T obj)
    {
        if (d_added.remove(obj))
            return true;
        d_changed.remove(obj);
        return d_removed.add(obj);
    }

    /** Records a change of the object under the keys (EVT_GENERAL if none). @return true if the record changed */
    public boolean changed(T obj, Object... channels)
    {
        if (d_added.contains(obj) || d_removed.contains(obj))
            return false;
        Set<Object> keys = d_changed.get(obj);
        if (keys == null)
            d_changed.put(obj, keys = new LinkedHashSet<>());
        if (channels.length == 0)
            return keys.add(EVT_GENERAL);
        boolean rv = false;
        for (Object c : channels)
            rv |= keys.add(c);
        return rv;
    }

    /** Forgets what was recorded, once the observers were told. */
    public void eventDispatched()
    {
        d_added.clear();
        d_removed.clear();
        d_changed.clear();
    }

    public boolean isModified() { return !d_added.isEmpty() || !d_removed.isEmpty() || !d_changed.isEmpty(); }

    public Set<T> getAddedObjs() { return Collections.unmodifiableSet(d_added); }

    public Set<T> getRemovedObjs() { return Collections.unmodifiableSet(d_removed); }

    public Set<T> getChangedObjs(Object... channels)
    {
        if (channels.length == 0)
            return Collections.unmodifiableSet(d_changed.keySet());
        Set<T> rv = newSet();
        for (Map.Entry<T, Set<Object>> e : d_changed.entrySet())
            for (Object c : channels)
                if (e.getValue().contains(c))
                {
                    rv.add(e.getKey());
                    break;
                }
        return rv;
    }

    public Set<Object> getChanges()
    {
        Set<Object> rv = new LinkedHashSet<>();
        for (Set<Object> keys : d_changed.values())
            rv.addAll(keys);
        return rv;
    }

    @Override
    public void getChanges(Object obj, Collection<Object> changes)
    {
        Set<Object> keys = d_changed.get(obj);
        if (keys != null)
            changes.addAll(keys);
    }

    public boolean isChanged(Object obj) { return d_changed.containsKey(obj); }

    public boolean containsChange(Object channel)
    {
        for (Set<Object> keys : d_changed.values())
            if (keys.contains(channel))
                return true;
        return false;
    }

    @Override
    public String toString() { return "EventChannel[" + d_type.getName() + "]"; }
}
