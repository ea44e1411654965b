/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: rectifies geometry. */
package thunderheadeng.scene3d;

/** Rectifies geometry. */
public class Rectifier
{
}
