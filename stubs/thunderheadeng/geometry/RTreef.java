/* Stand-in for the thunderheadeng geometry kernel: search tree on float boxes */
package thunderheadeng.geometry;

/** Search tree on float boxes. */
public class RTreef<T>
{
}
