/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a function combining functions. */
package thunderheadeng.scene3d.navtools;

/** A function combining functions. */
public class CompositeFunc extends AToolFunction<CursorTool>
{
}
