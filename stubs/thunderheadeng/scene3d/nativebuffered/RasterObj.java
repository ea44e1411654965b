/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: an image placed in the scene. */
package thunderheadeng.scene3d.nativebuffered;

/** An image placed in the scene. */
public class RasterObj extends Object3D
{
}
