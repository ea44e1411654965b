/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: how close a pick lies to the ray. */
package thunderheadeng.scene3d.picking;

/** How close a pick lies to the ray. */
public class RayPointProx implements Comparable<RayPointProx>
{
}
