/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a listener for manipulations. */
package thunderheadeng.scene3d.manip;

/**
 * Told of what happens while handles are dragged.
 */
public interface IManipListener
{
	void manipChanged(ManipEvent event);
}
