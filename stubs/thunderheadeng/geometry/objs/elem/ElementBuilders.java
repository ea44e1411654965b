/* Stand-in for the thunderheadeng geometry kernel: element builder factory */
package thunderheadeng.geometry.objs.elem;

/** Element builder factory. */
public final class ElementBuilders
{
}
