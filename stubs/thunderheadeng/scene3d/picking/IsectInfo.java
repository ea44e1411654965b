/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: one pick. */
package thunderheadeng.scene3d.picking;

/** One pick. */
public class IsectInfo
{
}
