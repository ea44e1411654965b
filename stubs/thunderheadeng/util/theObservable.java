/* Stand-in for the thunderheadeng utility layer: observers. */
package thunderheadeng.util;

import java.util.Observable;
import java.util.Observer;

/**
 * A java.util.Observable that may also hold observers weakly; subclasses mark a change and then
 * try to notify.
 */
@SuppressWarnings("deprecation")
public class theObservable extends Observable
{
    private final WeakHashSet<Observer> d_weak = new WeakHashSet<>();

    /** Adds an observer that this object does not keep alive. */
    public void addWeakObserver(Observer o) { d_weak.add(o); }

    /** Tells all observers, with the argument, if a change was marked. */
    protected void tryFireNotification(Object arg)
    {
        if (!hasChanged())
            return;
        notifyObservers(arg);
        for (Observer o : d_weak)
            o.update(this, arg);
    }
}
