/* Stand-in for the thunderheadeng geometry kernel: planar convex polygon */
package thunderheadeng.geometry;

/** Planar convex polygon. */
public class ConvexPolygon
{
}
