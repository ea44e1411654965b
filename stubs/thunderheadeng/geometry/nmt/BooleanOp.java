/* Stand-in for the thunderheadeng geometry kernel: non-manifold topology */
package thunderheadeng.geometry.nmt;

/** Non-manifold topology. */
public class BooleanOp
{
}
