/* Stand-in for the thunderheadeng utility layer: observers. */
package thunderheadeng.util;

/** Observers. */
public interface IObservable
{
}
