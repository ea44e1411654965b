/* Stand-in for the thunderheadeng utility layer: observers. */
package thunderheadeng.util;

/** Told when an {@link IObservable} changes. */
public interface IObserver
{
    void update(IObservable o, Object arg);
}
