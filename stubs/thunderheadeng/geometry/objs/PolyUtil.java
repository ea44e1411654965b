/* Stand-in for the thunderheadeng geometry kernel: polygon helpers */
package thunderheadeng.geometry.objs;

/** Polygon helpers. */
public final class PolyUtil
{
}
