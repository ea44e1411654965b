/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a line constraint. */
package thunderheadeng.scene3d.picking;

/** A line constraint. */
public class LineConstraint implements ISnapConstraint
{
}
