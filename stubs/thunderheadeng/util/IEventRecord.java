/* Stand-in for the thunderheadeng utility layer: event channels that the domain fires and observes. */
package thunderheadeng.util;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The changes recorded for objects of one type since the last notification: objects added,
 * removed, and changed, each change tagged with one or more change keys (e.g. PyroMod.EVT_SEL).
 */
public interface IEventRecord<T>
{
    boolean isModified();

    Set<T> getAddedObjs();

    Set<T> getRemovedObjs();

    /** Every change key recorded. */
    Set<Object> getChanges();

    /** The objects changed under any of the keys; with no keys, every changed object. */
    Set<T> getChangedObjs(Object... channels);

    /** The objects changed under any key that the filter accepts. */
    Set<T> getChangedObjs(Predicate<Object> channelFilter);

    /** The objects changed under some key other than the given ones. */
    Set<T> getChangedNotOfType(Object... channels);

    /** Adds the keys under which obj changed to the collection. */
    void getChanges(Object obj, Collection<Object> changes);

    /** True if the object changed. */
    boolean isChanged(Object obj);

    /** True if some object changed under the key. */
    boolean containsChange(Object channel);

    boolean hasAddedObjs();

    boolean hasRemovedObjs();

    boolean hasChangedObjs(Object... channels);

    /** True if every recorded change key is one of the given ones. */
    boolean areChangesExclusiveTo(Object... channels);

    /** True if objects changed but none were added or removed. */
    boolean areChangesOnly();

    /** The record restricted to the objects that the filter accepts. */
    IEventRecord<T> filter(Predicate<? super T> objFilter);
}
