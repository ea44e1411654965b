/* Stand-in for the thunderheadeng geometry kernel: flattened element */
package thunderheadeng.geometry.objs.elem;

/** Flattened element. */
public class ElementFlattened
{
}
