/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: one picking pass. */
package thunderheadeng.scene3d.picking;

import thunderheadeng.geometry.ConvexHull;

/**
 * One pass of a pick: the region outside which nothing is picked.
 */
public interface IPickConfig
{
	ConvexHull getClippingRegion();
}
