/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: one picking pass. */
package thunderheadeng.scene3d.picking;

/** One picking pass. */
public interface IPickConfig
{
}
