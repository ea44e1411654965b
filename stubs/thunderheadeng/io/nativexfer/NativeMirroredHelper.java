/* Stand-in for the thunderheadeng native transfer layer (the link to the native renderer, which is not there): dirty tracking of mirrored objects. */
package thunderheadeng.io.nativexfer;

/**
 * Keeps whether a mirrored object's native copy is out of date. With no native side nothing ever
 * pulls the data, so the object simply stays dirty until marked clean.
 */
public class NativeMirroredHelper
{
    private final INativelyMirrored d_obj;
    private boolean d_dirty;
    private int d_paused;

    public NativeMirroredHelper(INativelyMirrored obj)
    {
        d_obj = obj;
    }

    public void markNativeDirty() { d_dirty = true; }

    public void markNativeClean() { d_dirty = false; }

    public void pauseUpdates() { d_paused++; }

    public void resumeUpdates()
    {
        if (d_paused > 0)
            d_paused--;
    }

    @Override
    public String toString() { return "NativeMirroredHelper[" + d_obj + (d_dirty ? ", dirty" : "") + (d_paused > 0 ? ", paused" : "") + "]"; }
}
