/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a manipulation event. */
package thunderheadeng.scene3d.manip;

/** A manipulation event. */
public class ManipEvent
{
}
