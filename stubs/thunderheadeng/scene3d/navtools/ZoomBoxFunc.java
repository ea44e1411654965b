/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the zoom box navigation. */
package thunderheadeng.scene3d.navtools;

/** The zoom box navigation. */
public class ZoomBoxFunc extends AToolFunction<CursorTool>
{
}
