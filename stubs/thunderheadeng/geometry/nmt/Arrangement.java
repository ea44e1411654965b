/* Stand-in for the thunderheadeng geometry kernel: splits a plane into the cells that overlapping faces and cut lines make. */
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.PolyBuilder;
import thunderheadeng.geometry.Util3D;

/**
 * The planar arrangement of regions (polygons with holes, each with groups) and cut segments in
 * one plane: every cell bounded by their edges that lies in at least one region, with the groups
 * of the regions holding it. Works in a frame of the plane whose normal is the first region's.
 */
class Arrangement
{
	/** A polygon with holes in the plane, with its groups and the groups of each loop edge. */
	static class Region
	{
		final Plane3d plane;
		final List<Point2d[]> loops = new ArrayList<>();
		final int[] groups;

		Region(Plane3d plane, int[] groups)
		{
			this.plane = plane;
			this.groups = groups;
		}
	}

	/** A cell of the arrangement: loops in the frame (outline counter-clockwise) and their edge groups. */
	static class Cell
	{
		final List<Point2d[]> loops = new ArrayList<>();
		final List<int[][]> edgeGroups = new ArrayList<>();
		int[] groups = new int[0];
		Region owner;
	}

	private static class Seg
	{
		final Point2d a, b;
		final int[] groups;

		Seg(Point2d a, Point2d b, int[] groups)
		{
			this.a = a;
			this.b = b;
			this.groups = groups;
		}
	}

	final double tol;
	private final Point3d d_origin;
	private final Vector3d d_u, d_v, d_n;
	private final List<Region> d_regions = new ArrayList<>();
	private final List<Seg> d_segs = new ArrayList<>();
	/** After build: the edges that end in the open and so bound no cell. */
	final List<Point2d[]> dangling = new ArrayList<>();

	Arrangement(Plane3d plane, double tol)
	{
		this.tol = tol;
		Plane3d p = new Plane3d(plane).normalize();
		d_n = p.getNormal();
		d_origin = p.getPointOnPlane();
		d_u = Util3D.cross(Math.abs(d_n.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0), d_n);
		d_u.normalize();
		d_v = Util3D.cross(d_n, d_u);
	}

	Point2d to2(Point3d p)
	{
		Vector3d d = Util3D.vector(d_origin, p);
		return new Point2d(d.dot(d_u), d.dot(d_v));
	}

	Point3d to3(Point2d p)
	{
		Point3d r = new Point3d(d_origin);
		r.scaleAdd(p.x, d_u, r);
		r.scaleAdd(p.y, d_v, r);
		return r;
	}

	Vector3d normal()
	{
		return d_n;
	}

	/** Adds a region given by 3D loops and the groups of each loop's edges (edge i from point i). */
	void addRegion(Plane3d plane, int[] groups, List<Point3d[]> loops, List<int[][]> edgeGroups)
	{
		Region r = new Region(plane, groups);
		for (int l = 0; l < loops.size(); l++) {
			Point3d[] loop = loops.get(l);
			Point2d[] p = new Point2d[loop.length];
			for (int i = 0; i < p.length; i++)
				p[i] = to2(loop[i]);
			r.loops.add(p);
			for (int i = 0; i < p.length; i++)
				d_segs.add(new Seg(p[i], p[(i + 1) % p.length], edgeGroups.get(l)[i]));
		}
		d_regions.add(r);
	}

	void addCut(Point3d a, Point3d b, int[] groups)
	{
		d_segs.add(new Seg(to2(a), to2(b), groups));
	}

	/**
	 * The cells. With fillCycles every bounded cell counts (with groups fill), as when the edges
	 * alone outline the faces; otherwise only cells inside a region.
	 */
	List<Cell> build(boolean fillCycles, int[] fill)
	{
		PolyBuilder pb = new PolyBuilder(tol);
		for (Seg s : d_segs)
			pb.addEdge(s.a, s.b);
		PolyBuilder.Result res = pb.build();
		Point2d[] vs = res.verts;
		int ne = res.edges.length / 2;
		int[] ea = new int[ne], eb = new int[ne];
		int[] deg = new int[vs.length];
		boolean[] alive = new boolean[ne];
		for (int e = 0; e < ne; e++) {
			ea[e] = res.edges[2 * e];
			eb[e] = res.edges[2 * e + 1];
			alive[e] = ea[e] != eb[e];
			if (alive[e]) {
				deg[ea[e]]++;
				deg[eb[e]]++;
			}
		}
		// set aside edges that end in the open: they bound no cell
		for (boolean changed = true; changed;) {
			changed = false;
			for (int e = 0; e < ne; e++)
				if (alive[e] && (deg[ea[e]] == 1 || deg[eb[e]] == 1)) {
					alive[e] = false;
					deg[ea[e]]--;
					deg[eb[e]]--;
					dangling.add(new Point2d[] { vs[ea[e]], vs[eb[e]] });
					changed = true;
				}
		}
		// outgoing half edges (2e: a to b, 2e + 1: b to a) of each vertex, counter-clockwise
		List<List<Integer>> out = new ArrayList<>();
		for (int i = 0; i < vs.length; i++)
			out.add(new ArrayList<>());
		for (int e = 0; e < ne; e++)
			if (alive[e]) {
				out.get(ea[e]).add(2 * e);
				out.get(eb[e]).add(2 * e + 1);
			}
		int[] pos = new int[2 * ne];
		for (int i = 0; i < vs.length; i++) {
			Point2d o = vs[i];
			List<Integer> l = out.get(i);
			l.sort((h1, h2) -> Double.compare(angle(o, vs[to(h1, ea, eb)]), angle(o, vs[to(h2, ea, eb)])));
			for (int k = 0; k < l.size(); k++)
				pos[l.get(k)] = k;
		}
		int[] comp = components(vs.length, ea, eb, alive);
		// trace every cycle, keeping the cell on the left of each half edge
		boolean[] seen = new boolean[2 * ne];
		List<int[]> ccw = new ArrayList<>(), cw = new ArrayList<>();
		for (int h = 0; h < 2 * ne; h++) {
			if (seen[h] || !alive[h / 2])
				continue;
			List<Integer> cyc = new ArrayList<>();
			for (int g = h; !seen[g];) {
				seen[g] = true;
				cyc.add(from(g, ea, eb));
				int v = to(g, ea, eb);
				List<Integer> l = out.get(v);
				g = l.get((pos[g ^ 1] - 1 + l.size()) % l.size());
			}
			int[] c = cyc.stream().mapToInt(Integer::intValue).toArray();
			double a = area(vs, c);
			if (a > tol * tol)
				ccw.add(c);
			else if (a < -tol * tol)
				cw.add(c);
		}
		List<Cell> cells = new ArrayList<>();
		List<List<int[]>> holes = new ArrayList<>();
		for (int i = 0; i < ccw.size(); i++)
			holes.add(new ArrayList<>());
		for (int[] h : cw) {
			int best = -1;
			for (int i = 0; i < ccw.size(); i++) {
				int[] c = ccw.get(i);
				if (comp[c[0]] != comp[h[0]] && inside(vs, c, vs[h[0]])
					&& (best < 0 || area(vs, c) < area(vs, ccw.get(best))))
					best = i;
			}
			if (best >= 0)
				holes.get(best).add(h);
		}
		for (int i = 0; i < ccw.size(); i++) {
			List<int[]> loops = new ArrayList<>();
			loops.add(ccw.get(i));
			loops.addAll(holes.get(i));
			Cell cell = new Cell();
			for (int[] l : loops) {
				Point2d[] p = new Point2d[l.length];
				int[][] g = new int[l.length][];
				for (int k = 0; k < l.length; k++) {
					p[k] = vs[l[k]];
					g[k] = segGroups(vs[l[k]], vs[l[(k + 1) % l.length]]);
				}
				cell.loops.add(p);
				cell.edgeGroups.add(g);
			}
			Point2d in = interiorPoint(cell.loops);
			if (in == null)
				continue;
			for (Region r : d_regions)
				if (inside(r.loops, in)) {
					cell.groups = NmtUtil.union(cell.groups, r.groups);
					if (cell.owner == null)
						cell.owner = r;
				}
			if (fillCycles && cell.owner == null)
				cell.groups = fill;
			if (cell.owner != null || fillCycles)
				cells.add(cell);
		}
		return cells;
	}

	private static int from(int h, int[] ea, int[] eb)
	{
		return (h & 1) == 0 ? ea[h / 2] : eb[h / 2];
	}

	private static int to(int h, int[] ea, int[] eb)
	{
		return (h & 1) == 0 ? eb[h / 2] : ea[h / 2];
	}

	private static double angle(Point2d o, Point2d p)
	{
		return Math.atan2(p.y - o.y, p.x - o.x);
	}

	private static int[] components(int n, int[] ea, int[] eb, boolean[] alive)
	{
		int[] parent = new int[n];
		for (int i = 0; i < n; i++)
			parent[i] = i;
		for (int e = 0; e < ea.length; e++)
			if (alive[e])
				parent[root(parent, ea[e])] = root(parent, eb[e]);
		for (int i = 0; i < n; i++)
			parent[i] = root(parent, i);
		return parent;
	}

	private static int root(int[] parent, int i)
	{
		while (parent[i] != i)
			i = parent[i] = parent[parent[i]];
		return i;
	}

	private static double area(Point2d[] vs, int[] c)
	{
		double a = 0;
		for (int i = 0; i < c.length; i++) {
			Point2d p = vs[c[i]], q = vs[c[(i + 1) % c.length]];
			a += p.x * q.y - q.x * p.y;
		}
		return a / 2;
	}

	private static boolean inside(Point2d[] vs, int[] c, Point2d p)
	{
		Point2d[] loop = new Point2d[c.length];
		for (int i = 0; i < c.length; i++)
			loop[i] = vs[c[i]];
		return inside(Arrays.asList(new Point2d[][] { loop }), p);
	}

	/** Even-odd test of p against loops. */
	static boolean inside(List<Point2d[]> loops, Point2d p)
	{
		boolean in = false;
		for (Point2d[] l : loops)
			for (int i = 0; i < l.length; i++) {
				Point2d a = l[i], b = l[(i + 1) % l.length];
				if ((a.y > p.y) != (b.y > p.y) && p.x < a.x + (p.y - a.y) * (b.x - a.x) / (b.y - a.y))
					in = !in;
			}
		return in;
	}

	/** A point strictly inside the loops: the middle of the widest span on a line between vertex heights. */
	static Point2d interiorPoint(List<Point2d[]> loops)
	{
		List<Double> ys = new ArrayList<>();
		for (Point2d[] l : loops)
			for (Point2d p : l)
				ys.add(p.y);
		ys.sort(null);
		double bestGap = 0, y = Double.NaN;
		for (int i = 1; i < ys.size(); i++)
			if (ys.get(i) - ys.get(i - 1) > bestGap) {
				bestGap = ys.get(i) - ys.get(i - 1);
				y = (ys.get(i) + ys.get(i - 1)) / 2;
			}
		if (Double.isNaN(y))
			return null;
		List<Double> xs = new ArrayList<>();
		for (Point2d[] l : loops)
			for (int i = 0; i < l.length; i++) {
				Point2d a = l[i], b = l[(i + 1) % l.length];
				if ((a.y > y) != (b.y > y))
					xs.add(a.x + (y - a.y) * (b.x - a.x) / (b.y - a.y));
			}
		xs.sort(null);
		double bestW = 0;
		Point2d best = null;
		for (int i = 0; i + 1 < xs.size(); i += 2)
			if (xs.get(i + 1) - xs.get(i) > bestW) {
				bestW = xs.get(i + 1) - xs.get(i);
				best = new Point2d((xs.get(i) + xs.get(i + 1)) / 2, y);
			}
		return best;
	}

	/** The groups of the input segments the piece a-b lies along. */
	private int[] segGroups(Point2d a, Point2d b)
	{
		int[] g = new int[0];
		double t2 = tol * tol;
		for (Seg s : d_segs)
			if (Inter2D.distSqToNearestPtOnSeg(s.a.x, s.a.y, s.b.x, s.b.y, a.x, a.y) <= t2
				&& Inter2D.distSqToNearestPtOnSeg(s.a.x, s.a.y, s.b.x, s.b.y, b.x, b.y) <= t2)
				g = NmtUtil.union(g, s.groups);
		return g;
	}
}
