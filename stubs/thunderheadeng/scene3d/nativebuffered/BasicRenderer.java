/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: renders scenes with a camera. */
package thunderheadeng.scene3d.nativebuffered;

/** Renders scenes with a camera. */
public class BasicRenderer
{
}
