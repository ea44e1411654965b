/* Stand-in for the thunderheadeng geometry kernel: node helpers */
package thunderheadeng.geometry.objs.node;

/** Node helpers. */
public final class GeomNodeUtil
{
}
