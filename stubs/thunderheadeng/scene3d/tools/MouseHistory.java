/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the clicks of a drawing tool. */
package thunderheadeng.scene3d.tools;

/** The clicks of a drawing tool. */
public class MouseHistory
{
}
