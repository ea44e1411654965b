/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: collects box picks. */
package thunderheadeng.scene3d.picking;

/** Collects box picks. */
public interface IBoxCollector
{
}
