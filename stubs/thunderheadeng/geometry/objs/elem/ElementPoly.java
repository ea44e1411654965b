/* Stand-in for the thunderheadeng geometry kernel: per-polygon element */
package thunderheadeng.geometry.objs.elem;

/** Per-polygon element. */
public class ElementPoly<T> implements IElemSource<T>
{
}
