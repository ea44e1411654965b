/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the pan navigation. */
package thunderheadeng.scene3d.navtools;

/** The pan navigation. */
public class DragFunc extends AToolFunction<CursorTool>
{
}
