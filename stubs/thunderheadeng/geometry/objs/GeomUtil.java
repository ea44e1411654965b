/* Stand-in for the thunderheadeng geometry kernel: geometry helpers */
package thunderheadeng.geometry.objs;

/** Geometry helpers. */
public class GeomUtil
{
}
