/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a clearing layer. */
package thunderheadeng.scene3d.nativebuffered;

/** A clearing layer. */
public class ClearableBackground
{
}
