/* Stand-in for the thunderheadeng geometry kernel: wall along a curve */
package thunderheadeng.geometry.objs;

/** Wall along a curve. */
public class WallGeom implements IGeom
{
}
