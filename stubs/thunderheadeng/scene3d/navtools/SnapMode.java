/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: how a tool snaps. */
package thunderheadeng.scene3d.navtools;

/** How a tool snaps. */
public enum SnapMode
{
	;
}
