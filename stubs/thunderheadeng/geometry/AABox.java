/* Stand-in for the thunderheadeng geometry kernel: an axis-aligned box, empty until a point is added. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Axis-aligned box; a new box is empty (min above max) until points or boxes are added. */
public class AABox implements Serializable, ITest<AABox>
{
	private static final long serialVersionUID = 1L;

	private double d_minx, d_miny, d_minz, d_maxx, d_maxy, d_maxz;

	public AABox()
	{
		reset();
	}

	public AABox(AABox b)
	{
		set(b.d_minx, b.d_miny, b.d_minz, b.d_maxx, b.d_maxy, b.d_maxz);
	}

	public AABox(Point3d p)
	{
		set(p.x, p.y, p.z, p.x, p.y, p.z);
	}

	public AABox(Point3d p1, Point3d p2)
	{
		reset();
		add(p1);
		add(p2);
	}

	public AABox(double minx, double miny, double minz, double maxx, double maxy, double maxz)
	{
		set(minx, miny, minz, maxx, maxy, maxz);
	}

	private void set(double minx, double miny, double minz, double maxx, double maxy, double maxz)
	{
		d_minx = minx;
		d_miny = miny;
		d_minz = minz;
		d_maxx = maxx;
		d_maxy = maxy;
		d_maxz = maxz;
	}

	/** Makes the box empty again. */
	public void reset()
	{
		double inf = Double.POSITIVE_INFINITY;
		set(inf, inf, inf, -inf, -inf, -inf);
	}

	public double getMinX() { return d_minx; }
	public double getMinY() { return d_miny; }
	public double getMinZ() { return d_minz; }
	public double getMaxX() { return d_maxx; }
	public double getMaxY() { return d_maxy; }
	public double getMaxZ() { return d_maxz; }

	public Point3d getMin()
	{
		return new Point3d(d_minx, d_miny, d_minz);
	}

	public Point3d getMax()
	{
		return new Point3d(d_maxx, d_maxy, d_maxz);
	}

	public Point3d getCenter()
	{
		return new Point3d((d_minx + d_maxx) / 2, (d_miny + d_maxy) / 2, (d_minz + d_maxz) / 2);
	}

	/** Size along x. */
	public double getWidth() { return d_maxx - d_minx; }

	/** Size along y. */
	public double getDepth() { return d_maxy - d_miny; }

	/** Size along z. */
	public double getHeight() { return d_maxz - d_minz; }

	/** True when the box holds at least one point. */
	public boolean isValid()
	{
		return d_minx <= d_maxx && d_miny <= d_maxy && d_minz <= d_maxz;
	}

	public boolean isInfinite()
	{
		return Double.isInfinite(d_minx) || Double.isInfinite(d_miny) || Double.isInfinite(d_minz)
			|| Double.isInfinite(d_maxx) || Double.isInfinite(d_maxy) || Double.isInfinite(d_maxz);
	}

	public void addPoint(double x, double y, double z)
	{
		d_minx = Math.min(d_minx, x);
		d_miny = Math.min(d_miny, y);
		d_minz = Math.min(d_minz, z);
		d_maxx = Math.max(d_maxx, x);
		d_maxy = Math.max(d_maxy, y);
		d_maxz = Math.max(d_maxz, z);
	}

	public void add(Point3d p)
	{
		addPoint(p.x, p.y, p.z);
	}

	public void add(Point3d... pts)
	{
		for (Point3d p : pts)
			add(p);
	}

	/** Grows this box to hold the volume. */
	public void add(ISearchVol vol)
	{
		vol.getBoundingBox(this);
	}

	/** Grows this box to hold b; an empty b changes nothing. */
	public void add(AABox b)
	{
		if (!b.isValid())
			return;
		addPoint(b.d_minx, b.d_miny, b.d_minz);
		addPoint(b.d_maxx, b.d_maxy, b.d_maxz);
	}

	/**
	 * Makes the box usable as a view volume: an empty box becomes a cube of side emptySize at the
	 * origin, and every side shorter than minSize grows about its center to minSize. Returns this.
	 */
	public AABox ensureValidSize(double emptySize, double minSize)
	{
		if (!isValid())
			set(-emptySize / 2, -emptySize / 2, -emptySize / 2, emptySize / 2, emptySize / 2, emptySize / 2);
		double[] min = { d_minx, d_miny, d_minz }, max = { d_maxx, d_maxy, d_maxz };
		for (int i = 0; i < 3; i++) {
			if (max[i] - min[i] < minSize) {
				double c = (min[i] + max[i]) / 2;
				min[i] = c - minSize / 2;
				max[i] = c + minSize / 2;
			}
		}
		set(min[0], min[1], min[2], max[0], max[1], max[2]);
		return this;
	}

	/** A new box scaled by s about this box's center. */
	public AABox scale(double s)
	{
		Point3d c = getCenter();
		double hx = getWidth() * s / 2, hy = getDepth() * s / 2, hz = getHeight() * s / 2;
		return new AABox(c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz);
	}

	/** Corner i: bit 0 picks max x, bit 1 max y, bit 2 max z. */
	public Point3d getCorner(int i, Point3d out)
	{
		out.set((i & 1) == 0 ? d_minx : d_maxx, (i & 2) == 0 ? d_miny : d_maxy, (i & 4) == 0 ? d_minz : d_maxz);
		return out;
	}

	/** The eight corners, in getCorner order. */
	public Point3d[] getVerts()
	{
		Point3d[] v = new Point3d[8];
		for (int i = 0; i < 8; i++)
			v[i] = getCorner(i, new Point3d());
		return v;
	}

	/**
	 * The six faces (min x, max x, min y, max y, min z, max z), each wound counter-clockwise seen
	 * from outside, so their normals point out of the box.
	 */
	public Point3d[][] getFaces()
	{
		Point3d[] c = getVerts();
		return new Point3d[][] {
			{ c[0], c[4], c[6], c[2] },
			{ c[1], c[3], c[7], c[5] },
			{ c[0], c[1], c[5], c[4] },
			{ c[2], c[6], c[7], c[3] },
			{ c[0], c[2], c[3], c[1] },
			{ c[4], c[5], c[7], c[6] },
		};
	}

	/** A new box around this box's corners moved by m. */
	public AABox transform(Matrix4d m)
	{
		AABox b = new AABox();
		if (!isValid())
			return b;
		Point3d p = new Point3d();
		for (int i = 0; i < 8; i++) {
			m.transform(getCorner(i, p));
			b.add(p);
		}
		return b;
	}

	public void transformEq(Matrix4d m)
	{
		AABox b = transform(m);
		set(b.d_minx, b.d_miny, b.d_minz, b.d_maxx, b.d_maxy, b.d_maxz);
	}

	public boolean contains(Point3d p, double tol)
	{
		return p.x >= d_minx - tol && p.x <= d_maxx + tol && p.y >= d_miny - tol && p.y <= d_maxy + tol
			&& p.z >= d_minz - tol && p.z <= d_maxz + tol;
	}

	/** True when the boxes overlap or come within tol of each other. */
	public boolean intersects(AABox b, double tol)
	{
		return isValid() && b.isValid() && b.d_minx <= d_maxx + tol && b.d_maxx >= d_minx - tol
			&& b.d_miny <= d_maxy + tol && b.d_maxy >= d_miny - tol && b.d_minz <= d_maxz + tol
			&& b.d_maxz >= d_minz - tol;
	}

	/** How box b lies against this box, with tolerance tol. */
	public Containment test(AABox b, double tol)
	{
		if (!intersects(b, tol))
			return Containment.OUTSIDE;
		if (b.d_minx >= d_minx - tol && b.d_maxx <= d_maxx + tol && b.d_miny >= d_miny - tol
			&& b.d_maxy <= d_maxy + tol && b.d_minz >= d_minz - tol && b.d_maxz <= d_maxz + tol)
			return Containment.INSIDE;
		return Containment.INTERSECTS;
	}

	@Override
	public Containment test(AABox b)
	{
		return test(b, 0);
	}

	/** This box in floats, rounded outward; a side beyond float range becomes infinite. */
	public AABoxf toAABoxf()
	{
		return new AABoxf(down(d_minx), down(d_miny), down(d_minz), up(d_maxx), up(d_maxy), up(d_maxz));
	}

	private static float down(double v)
	{
		float f = (float) v;
		return f > v ? Math.nextDown(f) : f;
	}

	private static float up(double v)
	{
		float f = (float) v;
		return f < v ? Math.nextUp(f) : f;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AABox))
			return false;
		AABox b = (AABox) o;
		return d_minx == b.d_minx && d_miny == b.d_miny && d_minz == b.d_minz && d_maxx == b.d_maxx
			&& d_maxy == b.d_maxy && d_maxz == b.d_maxz;
	}

	@Override
	public int hashCode()
	{
		return java.util.Arrays.hashCode(new double[] { d_minx, d_miny, d_minz, d_maxx, d_maxy, d_maxz });
	}

	@Override
	public String toString()
	{
		return "AABox[" + getMin() + " - " + getMax() + "]";
	}
}
