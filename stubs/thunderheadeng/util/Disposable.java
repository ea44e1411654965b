/* Stand-in for the thunderheadeng utility layer: reference counting of disposables. */
package thunderheadeng.util;

/** Reference counting of disposables. */
public interface Disposable
{
}
