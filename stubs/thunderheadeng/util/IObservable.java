/* Stand-in for the thunderheadeng utility layer: observers. */
package thunderheadeng.util;

/** Something that tells its observers when it changes. */
public interface IObservable
{
    /** @param notifyNow whether to tell the observer at once */
    void addObserver(IObserver obs, boolean notifyNow);

    void deleteObserver(IObserver obs);
}
