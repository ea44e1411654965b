/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: angle snapping about a point. */
package thunderheadeng.scene3d.picking;

/** Angle snapping about a point. */
public class PolarSnap implements IPickable
{
}
