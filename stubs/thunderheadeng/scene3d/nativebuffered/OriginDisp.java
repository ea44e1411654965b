/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the origin display. */
package thunderheadeng.scene3d.nativebuffered;

/** The origin display. */
public class OriginDisp extends Object3D
{
}
