/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: draws strings. */
package thunderheadeng.scene3d.nativebuffered;

/** Draws strings. */
public class StringRenderer
{
}
