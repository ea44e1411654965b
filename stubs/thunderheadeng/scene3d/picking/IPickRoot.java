/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: what is picked from. */
package thunderheadeng.scene3d.picking;

/**
 * The source of what a picker picks; each pick runs in its own session.
 */
public interface IPickRoot
{
	IPickSession beginPicking();
}
