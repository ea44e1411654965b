/* Stand-in for the thunderheadeng utility layer: reference counting of disposables. */
package thunderheadeng.util;

/** Base of shared objects that are disposed when the last holder releases them. */
public abstract class DisposableObject implements Disposable
{
    private final DisposableCounter d_counter = new DisposableCounter();

    @Override
    public void acquire() { d_counter.acquire(this); }

    @Override
    public void release() { d_counter.release(this); }
}
