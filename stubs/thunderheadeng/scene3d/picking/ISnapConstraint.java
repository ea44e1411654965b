/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a constraint on snapped points. */
package thunderheadeng.scene3d.picking;

/** A constraint on snapped points. */
public interface ISnapConstraint
{
}
