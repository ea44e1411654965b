/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the manipulator manager. */
package thunderheadeng.scene3d.manip;

/** The manipulator manager. */
public class ManipMgr
{
}
