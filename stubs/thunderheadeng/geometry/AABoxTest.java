/* Stand-in for the thunderheadeng geometry kernel: a search test for bounds that meet a box. */
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Finds the bounds that meet a box, within a tolerance. */
public class AABoxTest implements ITest<AABox>
{
	private final AABox d_box;
	private final double d_tol;

	public AABoxTest(AABox box, double tol)
	{
		d_box = box;
		d_tol = tol;
	}

	@Override
	public Containment test(AABox b)
	{
		return d_box.test(b, d_tol);
	}
}
