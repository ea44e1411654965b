/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the image cache of the renderer. */
package thunderheadeng.scene3d.nativebuffered;

/** The image cache of the renderer. */
public class NativeImageMgr
{
}
