/* Stand-in for the thunderheadeng geometry kernel: indexed mesh */
package thunderheadeng.geometry.objs;

/** Indexed mesh. */
public class Mesh implements IGeom
{
}
