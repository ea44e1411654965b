/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the colours of tool feedback. */
package thunderheadeng.scene3d;

/** The colours of tool feedback. */
public class SceneColors
{
}
