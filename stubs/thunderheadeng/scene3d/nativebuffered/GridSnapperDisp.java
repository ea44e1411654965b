/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the snap grid display. */
package thunderheadeng.scene3d.nativebuffered;

/** The snap grid display. */
public class GridSnapperDisp extends Object3D
{
}
