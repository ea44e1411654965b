/* Stand-in for the thunderheadeng geometry kernel: leaf node */
package thunderheadeng.geometry.objs.node;

/** Leaf node. */
public class GeomNodeLeaf implements IGeomNode
{
}
