/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: navigation tools. */
package thunderheadeng.scene3d.navtools;

/** Navigation tools. */
public class NavtoolUtil
{
}
