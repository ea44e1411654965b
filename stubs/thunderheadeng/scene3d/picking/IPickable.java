/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: an object that can be picked. */
package thunderheadeng.scene3d.picking;

/** An object that can be picked. */
public interface IPickable
{
}
