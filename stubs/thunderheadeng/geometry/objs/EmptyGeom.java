/* Stand-in for the thunderheadeng geometry kernel: empty geometry */
package thunderheadeng.geometry.objs;

/** Empty geometry. */
public class EmptyGeom implements IGeom
{
}
