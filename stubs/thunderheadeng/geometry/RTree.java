/* Stand-in for the thunderheadeng geometry kernel: search tree on boxes */
package thunderheadeng.geometry;

/** Search tree on boxes. */
public class RTree<T>
{
}
