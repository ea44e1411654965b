/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a function choosing among functions. */
package thunderheadeng.scene3d.navtools;

/** A function choosing among functions. */
public class MultiFunc extends AToolFunction<CursorTool>
{
}
