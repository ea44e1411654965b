/* Stand-in for the thunderheadeng geometry kernel: per-primitive elements */
package thunderheadeng.geometry.objs.elem;

/** Per-primitive elements. */
public class Elements
{
}
