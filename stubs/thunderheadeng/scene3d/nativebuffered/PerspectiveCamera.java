/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a perspective camera. */
package thunderheadeng.scene3d.nativebuffered;

/** A perspective camera. */
public class PerspectiveCamera extends Camera
{
}
