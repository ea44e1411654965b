/* Stand-in for the thunderheadeng geometry kernel: builds elements */
package thunderheadeng.geometry.objs.elem;

/** Builds elements. */
public class ElementsBuilder
{
}
