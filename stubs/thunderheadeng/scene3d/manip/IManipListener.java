/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a listener for manipulations. */
package thunderheadeng.scene3d.manip;

/** A listener for manipulations. */
public interface IManipListener
{
}
