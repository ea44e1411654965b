/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: what a cursor tool does with input. */
package thunderheadeng.scene3d.navtools;

/** What a cursor tool does with input. */
public interface IToolFunction<T extends CursorTool>
{
}
