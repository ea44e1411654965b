/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: collects ray picks. */
package thunderheadeng.scene3d.picking;

/** Collects ray picks. */
public interface IIsectCollector
{
}
