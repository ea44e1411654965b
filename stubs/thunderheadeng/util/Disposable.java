/* Stand-in for the thunderheadeng utility layer: reference counting of disposables. */
package thunderheadeng.util;

/** Something that holds resources until it is disposed. */
public interface Disposable
{
    /** Frees the resources; called when the last holder releases the object. */
    void dispose();

    /** Takes one more hold on the object. */
    void acquire();

    /** Gives up one hold; the last one disposes the object. */
    void release();
}
