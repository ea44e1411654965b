/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a display of display geometry. */
package thunderheadeng.scene3d.nativebuffered;

/** A display of display geometry. */
public class GeomDisplay extends Object3D
{
}
