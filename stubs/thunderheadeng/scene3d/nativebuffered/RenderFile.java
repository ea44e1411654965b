/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: renders to an image file. */
package thunderheadeng.scene3d.nativebuffered;

/** Renders to an image file. */
public class RenderFile
{
}
