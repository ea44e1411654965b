/* Stand-in for the thunderheadeng geometry kernel: group of geometry */
package thunderheadeng.geometry.objs;

/** Group of geometry. */
public class GeomGroup implements IGeom
{
}
