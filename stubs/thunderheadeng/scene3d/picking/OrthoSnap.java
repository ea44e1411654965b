/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: axis-aligned snapping about a point. */
package thunderheadeng.scene3d.picking;

/** Axis-aligned snapping about a point. */
public class OrthoSnap implements IPickable
{
}
