/* Stand-in for the thunderheadeng geometry kernel: an unbounded plane. */
package thunderheadeng.geometry.objs;

import java.util.Collection;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A whole plane; it has no finite primitives, and its bounds are infinite. */
public class PlanarSurface extends AGeom
{
	private static final long serialVersionUID = 1L;

	public final Plane3d plane;

	public PlanarSurface(Plane3d plane)
	{
		this.plane = plane;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> result)
	{
		return result;
	}

	@Override
	public boolean canExplode()
	{
		return false;
	}

	/** Infinite, but flat along an axis the plane is perpendicular to. */
	@Override
	public AABox getBoundingBox(AABox box)
	{
		double inf = Double.POSITIVE_INFINITY;
		double[] lo = { -inf, -inf, -inf }, hi = { inf, inf, inf }, n = { plane.x, plane.y, plane.z };
		for (int a = 0; a < 3; a++) {
			if (n[a] != 0 && n[(a + 1) % 3] == 0 && n[(a + 2) % 3] == 0)
				lo[a] = hi[a] = -plane.w / n[a];
		}
		box.add(new AABox(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]));
		return box;
	}

	@Override
	public IGeom transform(TransformInfo xform, int hints)
	{
		return xform.isIdentity() ? this : new PlanarSurface(plane.transformBy(xform.getMatrix()));
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof PlanarSurface && ((PlanarSurface) o).plane.equals(plane);
	}

	@Override
	public int hashCode()
	{
		return plane.hashCode();
	}
}
