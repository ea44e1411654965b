/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the roam navigation. */
package thunderheadeng.scene3d.navtools;

/** The roam navigation. */
public class RoamFunc extends AToolFunction<CursorTool>
{
}
