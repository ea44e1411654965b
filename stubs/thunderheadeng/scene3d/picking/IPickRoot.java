/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: what is picked from. */
package thunderheadeng.scene3d.picking;

/** What is picked from. */
public interface IPickRoot
{
}
