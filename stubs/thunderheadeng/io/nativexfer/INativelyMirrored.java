/* Stand-in for the thunderheadeng native transfer layer (the link to the native renderer, which is not there): objects with a native counterpart. */
package thunderheadeng.io.nativexfer;

/** An object whose state is copied to a native counterpart when it is marked dirty. */
public interface INativelyMirrored
{
    /** Writes the whole state, in the order the native side reads it. */
    void writeNativeData(INativeStream str);

    void markNativeDirty();

    void markNativeClean();

    /** Holds back transfers until resumeUpdates. */
    void pauseUpdates();

    void resumeUpdates();
}
