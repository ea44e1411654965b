/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: draws text. */
package thunderheadeng.scene3d.nativebuffered;

/** Draws text. */
public class TextRenderer
{
}
