/* Stand-in for the thunderheadeng geometry kernel: axis-aligned block */
package thunderheadeng.geometry.objs;

/** Axis-aligned block. */
public class AABoxGeom implements IGeom
{
}
