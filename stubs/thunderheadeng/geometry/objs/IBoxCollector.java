/* Stand-in for the thunderheadeng geometry kernel: receives what a pick box holds. */
package thunderheadeng.geometry.objs;

import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.util.CancelledException;

/** Receives the objects a pick box holds; it may cancel the pick. */
public interface IBoxCollector
{
	void add(Object tag, GeomType type) throws CancelledException;
}
