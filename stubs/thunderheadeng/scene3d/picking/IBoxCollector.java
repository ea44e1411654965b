/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: collects box picks. */
package thunderheadeng.scene3d.picking;

/**
 * Receives the objects a box pick finds.
 */
public interface IBoxCollector
{
	void add(Object obj, GeomType type);
}
