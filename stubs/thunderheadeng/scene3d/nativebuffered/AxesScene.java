/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the axes indicator. */
package thunderheadeng.scene3d.nativebuffered;

/** The axes indicator. */
public class AxesScene
{
}
