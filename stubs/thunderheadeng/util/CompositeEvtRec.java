/* Stand-in for the thunderheadeng utility layer: event channels that the domain fires and observes. */
package thunderheadeng.util;

import java.util.Collection;
import java.util.Set;

/** The union of the records of several event channels. */
class CompositeEvtRec<T> extends AEventRec<T>
{
    private final Collection<EventChannel> d_channels;

    CompositeEvtRec(Collection<EventChannel> channels)
    {
        d_channels = channels;
    }

    public boolean isModified()
    {
        for (EventChannel<?> c : d_channels)
            if (c.isModified())
                return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    public Set<T> getAddedObjs()
    {
        Set<T> rv = newSet();
        for (EventChannel c : d_channels)
            rv.addAll(c.getAddedObjs());
        return rv;
    }

    @SuppressWarnings("unchecked")
    public Set<T> getRemovedObjs()
    {
        Set<T> rv = newSet();
        for (EventChannel c : d_channels)
            rv.addAll(c.getRemovedObjs());
        return rv;
    }

    @SuppressWarnings("unchecked")
    public Set<T> getChangedObjs(Object... channels)
    {
        Set<T> rv = newSet();
        for (EventChannel c : d_channels)
            rv.addAll(c.getChangedObjs(channels));
        return rv;
    }

    public Set<Object> getChanges()
    {
        Set<Object> rv = newSet();
        for (EventChannel<?> c : d_channels)
            rv.addAll(c.getChanges());
        return rv;
    }

    public boolean isChanged(Object obj)
    {
        for (EventChannel<?> c : d_channels)
            if (c.isChanged(obj))
                return true;
        return false;
    }

    public boolean containsChange(Object channel)
    {
        for (EventChannel<?> c : d_channels)
            if (c.containsChange(channel))
                return true;
        return false;
    }
}
