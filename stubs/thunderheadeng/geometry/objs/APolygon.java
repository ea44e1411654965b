/* Stand-in for the thunderheadeng geometry kernel: the common part of flat polygons. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** A flat polygon given by its loops; subclasses say where the points are. */
public abstract class APolygon extends APrimitive implements IPolygon
{
	private static final long serialVersionUID = 1L;

	@Override
	protected int primType()
	{
		return FACES;
	}

	/** The points of every loop. */
	public Point3d[][] loops()
	{
		Point3d[][] l = new Point3d[getNumLoops()][];
		for (int i = 0; i < l.length; i++) {
			l[i] = new Point3d[getNumPoints(i)];
			for (int j = 0; j < l[i].length; j++)
				l[i][j] = getPoint(i, j);
		}
		return l;
	}

	@Override
	protected Point3d[] points()
	{
		List<Point3d> all = new ArrayList<>();
		for (Point3d[] loop : loops())
			for (Point3d p : loop)
				all.add(p);
		return all.toArray(new Point3d[all.size()]);
	}

	@Override
	public Vector3d getNormal(boolean ccw)
	{
		Vector3d n = Util3D.newellNormal(loops()[0]);
		if (n.lengthSquared() > 0)
			n.normalize();
		if (!ccw)
			n.negate();
		return n;
	}

	@Override
	public Plane3d getPlane(boolean ccw)
	{
		return new Plane3d(getNormal(ccw), Util3D.centroid(loops()[0]));
	}

	/** A general polygon: the loops moved by xform, kept counter-clockwise when xform mirrors. */
	@Override
	public IPolygon transform(TransformInfo xform, int hints)
	{
		if (xform.isIdentity())
			return this;
		return new Polygon(transformLoops(loops(), xform.getMatrix()));
	}

	static Point3d[][] transformLoops(Point3d[][] loops, Matrix4d m)
	{
		boolean mirror = m.determinant() < 0;
		Point3d[][] out = new Point3d[loops.length][];
		for (int i = 0; i < loops.length; i++) {
			int n = loops[i].length;
			out[i] = new Point3d[n];
			for (int j = 0; j < n; j++)
				out[i][mirror ? n - 1 - j : j] = Util3D.xform(m, loops[i][j]);
		}
		return out;
	}

	@Override
	public Point3d project(Point3d p)
	{
		return getPlane(true).projectOntoPlane(p);
	}

	@Override
	public Containment classify(Point3d p, double tol)
	{
		return classify(loops(), getNormal(true), p, tol);
	}

	/** Even-odd test of p against all loops, in the plane with normal n; on an edge within tol is INTERSECTS. */
	static Containment classify(Point3d[][] loops, Vector3d n, Point3d p, double tol)
	{
		int ax = Util3D.getClosestAxis(n);
		int u = ax == 0 ? 1 : 0, v = ax == 2 ? 1 : 2;
		double pu = c(p, u), pv = c(p, v);
		boolean in = false;
		for (Point3d[] loop : loops) {
			for (int i = 0; i < loop.length; i++) {
				Point3d a = loop[i], b = loop[(i + 1) % loop.length];
				if (Inter2D.distSqToNearestPtOnSeg(c(a, u), c(a, v), c(b, u), c(b, v), pu, pv) <= tol * tol)
					return Containment.INTERSECTS;
				if ((c(a, v) > pv) != (c(b, v) > pv)
					&& pu < c(a, u) + (pv - c(a, v)) * (c(b, u) - c(a, u)) / (c(b, v) - c(a, v)))
					in = !in;
			}
		}
		return in ? Containment.INSIDE : Containment.OUTSIDE;
	}

	private static double c(Point3d p, int axis)
	{
		return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
	}

	@Override
	public Mesh triangulate(double error)
	{
		Point3d[][] loops = loops();
		List<Point3d> verts = new ArrayList<>();
		for (Point3d[] l : loops)
			for (Point3d p : l)
				verts.add(p);
		int[] tris = triangulate(loops, getNormal(true));
		return new Mesh(verts.toArray(new Point3d[verts.size()]), tris, (byte) 2);
	}

	/**
	 * Triangles covering the polygon (outline first, then holes), as indices into its points taken
	 * loop after loop, each triangle counter-clockwise about n.
	 */
	static int[] triangulate(Point3d[][] loops, Vector3d n)
	{
		Vector3d u = Util3D.cross(Math.abs(n.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0), n);
		if (u.lengthSquared() == 0)
			return new int[0];
		u.normalize();
		Vector3d v = Util3D.cross(n, u);
		List<Point2d> pts = new ArrayList<>();
		List<List<Integer>> rings = new ArrayList<>();
		for (int li = 0; li < loops.length; li++) {
			List<Integer> ring = new ArrayList<>();
			for (Point3d p : loops[li]) {
				ring.add(pts.size());
				pts.add(new Point2d(Util3D.dot(p, u), Util3D.dot(p, v)));
			}
			// outline counter-clockwise, holes clockwise
			if ((area(pts, ring) < 0) == (li == 0))
				java.util.Collections.reverse(ring);
			rings.add(ring);
		}
		List<Integer> poly = rings.get(0);
		List<List<Integer>> holes = new ArrayList<>(rings.subList(1, rings.size()));
		holes.sort((a, b) -> Double.compare(maxX(pts, b), maxX(pts, a)));
		for (List<Integer> hole : holes)
			poly = bridge(pts, poly, hole, holes);
		return earClip(pts, poly);
	}

	private static double area(List<Point2d> pts, List<Integer> ring)
	{
		double a = 0;
		for (int i = 0; i < ring.size(); i++) {
			Point2d p = pts.get(ring.get(i)), q = pts.get(ring.get((i + 1) % ring.size()));
			a += p.x * q.y - q.x * p.y;
		}
		return a / 2;
	}

	private static double maxX(List<Point2d> pts, List<Integer> ring)
	{
		double m = Double.NEGATIVE_INFINITY;
		for (int i : ring)
			m = Math.max(m, pts.get(i).x);
		return m;
	}

	/** The outline with hole joined in by a cut from the hole's rightmost point to the nearest outline point it sees. */
	private static List<Integer> bridge(List<Point2d> pts, List<Integer> poly, List<Integer> hole, List<List<Integer>> holes)
	{
		int hi = 0;
		for (int i = 1; i < hole.size(); i++)
			if (pts.get(hole.get(i)).x > pts.get(hole.get(hi)).x)
				hi = i;
		Point2d m = pts.get(hole.get(hi));
		int best = -1;
		double bestD = Double.POSITIVE_INFINITY;
		for (int i = 0; i < poly.size(); i++) {
			Point2d p = pts.get(poly.get(i));
			double d = p.distanceSquared(m);
			if (d >= bestD || !visible(pts, m, p, poly, holes))
				continue;
			best = i;
			bestD = d;
		}
		if (best < 0)
			best = 0;
		List<Integer> out = new ArrayList<>(poly.subList(0, best + 1));
		for (int k = 0; k <= hole.size(); k++)
			out.add(hole.get((hi + k) % hole.size()));
		out.addAll(poly.subList(best, poly.size()));
		return out;
	}

	private static boolean visible(List<Point2d> pts, Point2d a, Point2d b, List<Integer> poly, List<List<Integer>> holes)
	{
		List<List<Integer>> rings = new ArrayList<>(holes);
		rings.add(poly);
		for (List<Integer> r : rings)
			for (int i = 0; i < r.size(); i++) {
				Point2d c = pts.get(r.get(i)), d = pts.get(r.get((i + 1) % r.size()));
				if (c.equals(a) || c.equals(b) || d.equals(a) || d.equals(b))
					continue;
				if (Inter2D.isectLinesegLineseg(a, b, c, d, 0) != null)
					return false;
			}
		return true;
	}

	private static double cross(Point2d a, Point2d b, Point2d c)
	{
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	private static int[] earClip(List<Point2d> pts, List<Integer> polyIn)
	{
		List<Integer> poly = new ArrayList<>(polyIn);
		List<Integer> out = new ArrayList<>();
		while (poly.size() > 3) {
			int n = poly.size(), ear = -1;
			double bestArea = Double.POSITIVE_INFINITY;
			int fallback = 0;
			for (int i = 0; i < n && ear < 0; i++) {
				Point2d a = pts.get(poly.get((i + n - 1) % n)), b = pts.get(poly.get(i)), c = pts.get(poly.get((i + 1) % n));
				double cr = cross(a, b, c);
				if (Math.abs(cr) < bestArea) {
					bestArea = Math.abs(cr);
					fallback = i;
				}
				if (cr <= 0)
					continue;
				boolean empty = true;
				for (int j = 0; j < n && empty; j++) {
					Point2d p = pts.get(poly.get(j));
					if (p.equals(a) || p.equals(b) || p.equals(c))
						continue;
					empty = !(cross(a, b, p) >= 0 && cross(b, c, p) >= 0 && cross(c, a, p) >= 0);
				}
				if (empty)
					ear = i;
			}
			if (ear < 0)
				ear = fallback;
			int a = poly.get((ear + n - 1) % n), b = poly.get(ear), c = poly.get((ear + 1) % n);
			if (cross(pts.get(a), pts.get(b), pts.get(c)) > 0) {
				out.add(a);
				out.add(b);
				out.add(c);
			}
			poly.remove(ear);
		}
		if (poly.size() == 3 && cross(pts.get(poly.get(0)), pts.get(poly.get(1)), pts.get(poly.get(2))) > 0)
			out.addAll(poly);
		return out.stream().mapToInt(Integer::intValue).toArray();
	}

	@Override
	public void getBoundary(List<? super ICurve> out)
	{
		for (Point3d[] loop : loops())
			for (int i = 0; i < loop.length; i++)
				out.add(new LineSeg(loop[i], loop[(i + 1) % loop.length]));
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object tag, Point3d p1, Point3d p2,
		Vector3d dir, ITest<AABox> test)
	{
		if (filter.acceptGeomType(tag, GeomType.FACE)) {
			Plane3d plane = getPlane(true);
			Vector3d d = Util3D.vector(p1, p2);
			double t = Inter3D.linePlaneIntersectionT(p1, d, plane, 1e-12);
			if (t >= 0 && t <= 1) {
				Point3d hit = Util3D.linePoint(p1, d, t);
				if (classify(hit, 1e-9).positive)
					collector.addFace(tag, hit, () -> this, () -> getNormal(true));
			}
		}
		for (Point3d[] loop : loops())
			ALinearCurve.pickEdges(collector, filter, tag, p1, dir, test, loop, true, GeomType.FACE_EDGE, GeomType.FACE_VERTEX);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + java.util.Arrays.deepToString(loops());
	}
}
