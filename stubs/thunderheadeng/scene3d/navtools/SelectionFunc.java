/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the selection function. */
package thunderheadeng.scene3d.navtools;

/** The selection function. */
public class SelectionFunc extends AToolFunction<CursorTool>
{
}
