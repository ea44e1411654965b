/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the zoom navigation. */
package thunderheadeng.scene3d.navtools;

/** The zoom navigation. */
public class ZoomFunc extends AToolFunction<CursorTool>
{
}
