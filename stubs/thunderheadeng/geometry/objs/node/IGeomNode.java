/* Stand-in for the thunderheadeng geometry kernel: geometry tree node */
package thunderheadeng.geometry.objs.node;

/** Geometry tree node. */
public interface IGeomNode extends java.io.Serializable
{
}
