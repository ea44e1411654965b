/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: an off-screen image transfer. */
package thunderheadeng.scene3d;

/** An off-screen image transfer. */
public class IntermediateGraphicsXfer
{
}
