/* Stand-in for the thunderheadeng geometry kernel: extruded polygon */
package thunderheadeng.geometry.objs;

/** Extruded polygon. */
public class ExtrudedPoly implements IGeom
{
}
