/* Stand-in for the thunderheadeng geometry kernel: infinite plane */
package thunderheadeng.geometry.objs;

/** Infinite plane. */
public class PlanarSurface implements IGeom
{
}
