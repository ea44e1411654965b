/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a filter of picks. */
package thunderheadeng.scene3d.picking;

/** A filter of picks. */
public interface IIsectFilter
{
}
