/* Stand-in for the thunderheadeng utility layer: observers. */
package thunderheadeng.util;

/** Observers. */
public class ObservableProxy implements IObservable
{
}
