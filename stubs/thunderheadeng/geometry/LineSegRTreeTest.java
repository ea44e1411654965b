/* Stand-in for the thunderheadeng geometry kernel: a search test for bounds a segment passes through. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Finds the bounds the segment p1-p2 passes through. */
public class LineSegRTreeTest implements ITest<AABox>
{
	private final Point3d d_p1;
	private final Vector3d d_dir;

	public LineSegRTreeTest(Point3d p1, Point3d p2)
	{
		d_p1 = p1;
		d_dir = Util3D.vector(p1, p2);
	}

	@Override
	public Containment test(AABox box)
	{
		if (!box.isValid())
			return Containment.OUTSIDE;
		double[] t = Inter3D.lineAABoxIsect(d_p1, d_dir, box.getMin(), box.getMax(), 1e-9);
		if (t == null || t[1] < 0 || t[0] > 1)
			return Containment.OUTSIDE;
		return t[0] <= 0 && t[1] >= 1 ? Containment.INSIDE : Containment.INTERSECTS;
	}
}
