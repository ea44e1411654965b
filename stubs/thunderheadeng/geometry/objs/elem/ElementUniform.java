/* Stand-in for the thunderheadeng geometry kernel: uniform element */
package thunderheadeng.geometry.objs.elem;

/** Uniform element. */
public class ElementUniform<T> implements IElemSource<T>
{
}
