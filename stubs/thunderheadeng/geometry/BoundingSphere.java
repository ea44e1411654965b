/* Stand-in for the thunderheadeng geometry kernel: a search test for bounds that meet a sphere. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** A sphere; as a search test it finds the bounds that meet it. */
public class BoundingSphere implements ITest<AABox>
{
	public final Point3d center;
	public final double radius;

	public BoundingSphere(Point3d center, double radius)
	{
		this.center = center;
		this.radius = radius;
	}

	@Override
	public Containment test(AABox b)
	{
		if (!b.isValid())
			return Containment.OUTSIDE;
		double dx = Math.max(Math.max(b.getMinX() - center.x, center.x - b.getMaxX()), 0);
		double dy = Math.max(Math.max(b.getMinY() - center.y, center.y - b.getMaxY()), 0);
		double dz = Math.max(Math.max(b.getMinZ() - center.z, center.z - b.getMaxZ()), 0);
		if (dx * dx + dy * dy + dz * dz > radius * radius)
			return Containment.OUTSIDE;
		for (Point3d c : b.getVerts())
			if (c.distance(center) > radius)
				return Containment.INTERSECTS;
		return Containment.INSIDE;
	}
}
