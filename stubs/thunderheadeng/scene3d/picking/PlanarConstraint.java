/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a plane constraint. */
package thunderheadeng.scene3d.picking;

/** A plane constraint. */
public class PlanarConstraint implements ISnapConstraint
{
}
