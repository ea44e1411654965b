/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: planar texture coordinates. */
package thunderheadeng.scene3d.geom;

/** Planar texture coordinates. */
public class PlanarCoordMapper
{
}
