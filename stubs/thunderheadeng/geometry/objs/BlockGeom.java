/* Stand-in for the thunderheadeng geometry kernel: block */
package thunderheadeng.geometry.objs;

/** Block. */
public class BlockGeom implements IGeom
{
}
