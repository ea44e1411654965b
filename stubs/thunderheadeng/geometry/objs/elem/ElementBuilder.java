/* Stand-in for the thunderheadeng geometry kernel: builds one element */
package thunderheadeng.geometry.objs.elem;

/** Builds one element. */
public class ElementBuilder<T>
{
}
