/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: one picking session. */
package thunderheadeng.scene3d.picking;

/** One picking session. */
public interface IPickSession
{
}
