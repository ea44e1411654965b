/* Stand-in for the thunderheadeng geometry kernel: a convex region bounded by planes. */
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * The convex region where every plane's value is at most zero (the normals point out of it); with
 * no planes it holds all of space.
 */
public class ConvexHull implements Serializable, ITest<AABox>
{
	private static final long serialVersionUID = 1L;

	private final Plane3d[] d_planes;

	public ConvexHull(Plane3d... planes)
	{
		d_planes = planes.clone();
	}

	public ConvexHull(List<Plane3d> planes)
	{
		this(planes.toArray(new Plane3d[planes.size()]));
	}

	public Plane3d[] getPlanes()
	{
		return d_planes.clone();
	}

	public boolean acceptsAll()
	{
		return d_planes.length == 0;
	}

	/** True when the planes plainly leave nothing: a plane that excludes all space, or two facing planes that do not overlap. */
	public boolean acceptsNone()
	{
		for (int i = 0; i < d_planes.length; i++) {
			Plane3d a = d_planes[i];
			if (a.getNormal().lengthSquared() == 0 && a.w > 0)
				return true;
			for (int j = i + 1; j < d_planes.length; j++) {
				Plane3d b = new Plane3d(d_planes[j]).negate();
				Plane3d an = new Plane3d(a).normalize(), bn = b.normalize();
				if (an.getNormal().epsilonEquals(bn.getNormal(), 1e-9) && an.w - bn.w > 1e-9)
					return true;
			}
		}
		return false;
	}

	/** The same region without repeated planes. */
	public ConvexHull optimize()
	{
		List<Plane3d> kept = new ArrayList<>();
		outer:
		for (Plane3d p : d_planes) {
			Plane3d n = new Plane3d(p).normalize();
			for (Plane3d k : kept)
				if (new Plane3d(k).normalize().epsilonEquals(n, 1e-9))
					continue outer;
			kept.add(p);
		}
		return kept.size() == d_planes.length ? this : new ConvexHull(kept);
	}

	public boolean contains(Point3d p, double tol)
	{
		for (Plane3d plane : d_planes)
			if (plane.dot(p) > tol * plane.getNormal().length())
				return false;
		return true;
	}

	/** How box lies against the region: OUTSIDE when one plane has all its corners beyond tol. */
	public Containment test(AABox box, double tol)
	{
		if (!box.isValid())
			return Containment.OUTSIDE;
		boolean inside = true;
		Point3d c = new Point3d();
		for (Plane3d plane : d_planes) {
			double t = tol * plane.getNormal().length();
			int out = 0;
			for (int i = 0; i < 8; i++)
				if (plane.dot(box.getCorner(i, c)) > t)
					out++;
			if (out == 8)
				return Containment.OUTSIDE;
			if (out > 0)
				inside = false;
		}
		return inside ? Containment.INSIDE : Containment.INTERSECTS;
	}

	@Override
	public Containment test(AABox box)
	{
		return test(box, 1e-9);
	}

	/** The region moved by m. */
	public ConvexHull transform(Matrix4d m)
	{
		Plane3d[] planes = new Plane3d[d_planes.length];
		for (int i = 0; i < planes.length; i++)
			planes[i] = d_planes[i].transformBy(m);
		return new ConvexHull(planes);
	}

	/** The region both hulls hold; optimized when asked. */
	public ConvexHull intersect(ConvexHull other, boolean optimize)
	{
		List<Plane3d> planes = new ArrayList<>(Arrays.asList(d_planes));
		planes.addAll(Arrays.asList(other.d_planes));
		ConvexHull h = new ConvexHull(planes);
		return optimize ? h.optimize() : h;
	}
}
