/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a tool function doing nothing by default. */
package thunderheadeng.scene3d.navtools;

/** A tool function doing nothing by default. */
public abstract class AToolFunction<T extends CursorTool> implements IToolFunction<T>
{
}
