/* Stand-in for the thunderheadeng utility layer: event channels that the domain fires and observes. */
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

/** Base of event records: the queries built on the added, removed and per-key changed objects. */
abstract class AEventRec<T> implements IEventRecord<T>
{
    /** A new set for results; identity-based unless a record says otherwise. */
    protected <S> Set<S> newSet() { return new LinkedIdentityHashSet<>(); }

    @Override
    public Set<T> getChangedObjs(Predicate<Object> channelFilter)
    {
        Set<T> rv = newSet();
        for (Object c : getChanges())
            if (channelFilter.test(c))
                rv.addAll(getChangedObjs(c));
        return rv;
    }

    @Override
    public Set<T> getChangedNotOfType(Object... channels)
    {
        return getChangedObjs(Filters.reject(channels));
    }

    @Override
    public void getChanges(Object obj, Collection<Object> changes)
    {
        for (Object c : getChanges())
            if (getChangedObjs(c).contains(obj))
                changes.add(c);
    }

    @Override
    public boolean hasAddedObjs() { return !getAddedObjs().isEmpty(); }

    @Override
    public boolean hasRemovedObjs() { return !getRemovedObjs().isEmpty(); }

    @Override
    public boolean hasChangedObjs(Object... channels) { return !getChangedObjs(channels).isEmpty(); }

    @Override
    public boolean areChangesExclusiveTo(Object... channels)
    {
        return Arrays.asList(channels).containsAll(getChanges());
    }

    @Override
    public boolean areChangesOnly() { return !hasAddedObjs() && !hasRemovedObjs() && hasChangedObjs(); }

    @Override
    public IEventRecord<T> filter(Predicate<? super T> objFilter)
    {
        IEventRecord<T> base = this;
        return new AEventRec<T>()
        {
            public boolean isModified() { return hasAddedObjs() || hasRemovedObjs() || hasChangedObjs(); }
            public Set<T> getAddedObjs() { return keep(base.getAddedObjs()); }
            public Set<T> getRemovedObjs() { return keep(base.getRemovedObjs()); }
            public Set<T> getChangedObjs(Object... channels) { return keep(base.getChangedObjs(channels)); }
            public boolean isChanged(Object obj) { return base.isChanged(obj) && getChangedObjs().contains(obj); }

            public Set<Object> getChanges()
            {
                Set<Object> rv = newSet();
                for (Object c : base.getChanges())
                    if (!getChangedObjs(c).isEmpty())
                        rv.add(c);
                return rv;
            }

            public boolean containsChange(Object channel) { return !getChangedObjs(channel).isEmpty(); }

            private Set<T> keep(Set<T> objs)
            {
                Set<T> rv = newSet();
                for (T o : objs)
                    if (objFilter.test(o))
                        rv.add(o);
                return rv;
            }
        };
    }
}
