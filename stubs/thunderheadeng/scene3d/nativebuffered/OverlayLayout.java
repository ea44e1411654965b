/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a stack of render layers. */
package thunderheadeng.scene3d.nativebuffered;

/** A stack of render layers. */
public class OverlayLayout
{
}
