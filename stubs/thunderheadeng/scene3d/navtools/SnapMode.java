/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: how a tool snaps. */
package thunderheadeng.scene3d.navtools;

/**
 * How a cursor tool snaps its point: not at all, to anything, to what a filter accepts, or to what
 * a filter accepts and else to anything.
 */
public enum SnapMode
{
	NONE, ANY, FILTERED_ONE_PASS, FILTERED_TWO_PASS
}
