/* Stand-in for the thunderheadeng utility layer: event channels that the domain fires and observes. */
package thunderheadeng.util;

/** Told by {@link Events} after a batch of changes, which it can query while it is told. */
public interface IEventObserver
{
    void update(Events events);
}
