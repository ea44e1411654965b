/* Stand-in for the thunderheadeng geometry kernel: element values over a mesh */
package thunderheadeng.geometry.objs.elem;

/** Element values over a mesh. */
public class ElementMesh<T>
{
}
