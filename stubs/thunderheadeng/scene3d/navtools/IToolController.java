/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: what controls the tools. */
package thunderheadeng.scene3d.navtools;

/** What controls the tools. */
public interface IToolController
{
}
