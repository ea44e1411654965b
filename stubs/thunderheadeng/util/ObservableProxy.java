/* Stand-in for the thunderheadeng utility layer: observers. */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;

/** Keeps the observers of an {@link IObservable} and tells them, naming that observable. */
public class ObservableProxy implements IObservable
{
    private final IObservable d_source;
    private final List<IObserver> d_observers = new ArrayList<>();

    public ObservableProxy(IObservable source)
    {
        d_source = source;
    }

    @Override
    public void addObserver(IObserver obs, boolean notifyNow)
    {
        if (!d_observers.contains(obs))
            d_observers.add(obs);
        if (notifyNow)
            obs.update(d_source, null);
    }

    @Override
    public void deleteObserver(IObserver obs) { d_observers.remove(obs); }

    /** Marks a change; tells the observers if notify is set. */
    public void setChanged(boolean notify)
    {
        if (notify)
            for (IObserver o : new ArrayList<>(d_observers))
                o.update(d_source, null);
    }
}
