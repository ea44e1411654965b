/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: an orthographic camera. */
package thunderheadeng.scene3d.nativebuffered;

/** An orthographic camera. */
public class OrthoCamera extends Camera
{
}
