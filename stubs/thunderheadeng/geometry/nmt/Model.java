/* Stand-in for the thunderheadeng geometry kernel: a non-manifold model of flat faces that split where they meet. */
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.ManifoldSolid;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.util.Pair;

/**
 * Flat faces that never overlap: adding a face splits it and the faces it meets, so that where
 * faces lie on each other there is one face holding all their groups, and where they cross each
 * is cut along the crossing. Edges are shared between the faces that use them and remember the
 * groups of what made them; an edge may outlive its faces (a loose edge). Points closer than
 * {@link #TOL} are one vertex.
 */
public class Model implements Cloneable
{
	public static final double TOL = 1e-6;

	private List<Face> d_faces = new ArrayList<>();
	private Map<List<Long>, Vertex> d_verts = new HashMap<>();
	private Map<List<Vertex>, Edge> d_edges = new LinkedHashMap<>();

	// -------------------------------------------------------------------- vertices and edges

	private Vertex vertex(Point3d p)
	{
		List<Long> key = Arrays.asList(Math.round(p.x / TOL), Math.round(p.y / TOL), Math.round(p.z / TOL));
		return d_verts.computeIfAbsent(key, k -> new Vertex(new Point3d(p)));
	}

	private Edge edge(Vertex a, Vertex b)
	{
		Edge e = d_edges.get(Arrays.asList(b, a));
		return e != null ? e : d_edges.computeIfAbsent(Arrays.asList(a, b), k -> new Edge(a, b));
	}

	private void removeEdge(Edge e)
	{
		d_edges.remove(Arrays.asList(e.v1, e.v2));
	}

	/** Makes a face from loops of points and the groups of each loop edge; null when no loop survives welding. */
	private Face makeFace(Plane3d plane, int[] groups, List<Point3d[]> loops, List<int[][]> edgeGroups)
	{
		List<FaceLoop> fl = new ArrayList<>();
		Face f = new Face(plane, groups, fl);
		for (int l = 0; l < loops.size(); l++) {
			Point3d[] pts = loops.get(l);
			List<EdgeUse> uses = new ArrayList<>();
			for (int i = 0; i < pts.length; i++) {
				Vertex a = vertex(pts[i]), b = vertex(pts[(i + 1) % pts.length]);
				if (a == b)
					continue;
				Edge e = edge(a, b);
				e.addGroups(edgeGroups.get(l)[i]);
				uses.add(new EdgeUse(e, e.v1 == a));
			}
			if (uses.size() >= 3)
				fl.add(new FaceLoop(uses));
		}
		if (fl.isEmpty())
			return null;
		for (FaceLoop loop : fl)
			for (EdgeUse eu : loop.edges)
				if (!eu.edge.faces.contains(f))
					eu.edge.faces.add(f);
		d_faces.add(f);
		return f;
	}

	/** Removes faces, and then the edges they alone used. */
	private void dropFaces(Collection<Face> faces)
	{
		for (Face f : faces) {
			d_faces.remove(f);
			for (FaceLoop l : f.edgeLoops)
				for (EdgeUse eu : l.edges) {
					eu.edge.faces.remove(f);
					if (eu.edge.faces.isEmpty())
						removeEdge(eu.edge);
				}
		}
	}

	// -------------------------------------------------------------------- adding

	/** Adds a one-loop face with the given group, which its edges take too. */
	public void addPolygonFace(int group, Plane3d plane, Point3d... pts)
	{
		int[] g = { group };
		int[][] eg = new int[pts.length][];
		Arrays.fill(eg, g);
		insert(plane, g, Arrays.<Point3d[]>asList(pts), Arrays.<int[][]>asList(eg));
	}

	/** Adds a face with holes; edgeGroups gives the groups of each loop edge, loop after loop. */
	public void addPolygonFace(Plane3d plane, Point3d[][] loops, int[] groups, List<int[]> edgeGroups)
	{
		List<int[][]> eg = new ArrayList<>();
		int k = 0;
		for (Point3d[] loop : loops) {
			int[][] g = new int[loop.length][];
			for (int i = 0; i < loop.length; i++)
				g[i] = edgeGroups.get(k++);
			eg.add(g);
		}
		insert(plane, groups, Arrays.asList(loops), eg);
	}

	/** Adds the faces that the segments outline in plane (every cell they enclose), with group. */
	public void addFace(int group, Plane3d plane, List<LineSeg3D> edges)
	{
		Arrangement arr = new Arrangement(plane, TOL);
		int[] g = { group };
		for (LineSeg3D s : edges)
			arr.addCut(s.p1, s.p2, g);
		for (Arrangement.Cell c : arr.build(true, g))
			insert(plane, g, to3(arr, c.loops), c.edgeGroups);
	}

	/** Adds a copy of face (from any model) with the given groups. */
	public void addFace(Face face, int[] groups)
	{
		List<int[][]> eg = new ArrayList<>();
		for (FaceLoop l : face.edgeLoops)
			eg.add(l.edgeGroups().toArray(new int[0][]));
		insert(new Plane3d(face.plane), groups, Arrays.asList(face.loops()), eg);
	}

	/** Cuts the faces the segment lies on along it; where it lies on no face it stays as a loose edge. */
	public void addEdge(int group, LineSeg3D seg)
	{
		int[] g = { group };
		if (!cutOn(seg.p1, seg.p2, g))
			edge(vertex(seg.p1), vertex(seg.p2)).addGroups(g);
	}

	/** Cuts the faces whose plane holds the segment a-b along it; true when any was cut. */
	boolean cutFacesOn(Point3d a, Point3d b)
	{
		return cutOn(a, b, new int[0]);
	}

	private boolean cutOn(Point3d a, Point3d b, int[] groups)
	{
		Map<Face, List<Point3d[]>> cuts = new IdentityHashMap<>();
		AABox box = bounds(a, b);
		for (Face f : d_faces)
			if (f.plane.distance(a) <= TOL && f.plane.distance(b) <= TOL && f.getBounds().intersects(box, TOL))
				cuts.put(f, new ArrayList<>(Arrays.<Point3d[]>asList(new Point3d[] { a, b })));
		return recut(cuts, groups);
	}

	/** Cuts the faces that tool (a face of any model) crosses along the crossing, without adding tool. */
	void cutCrossing(Face tool)
	{
		Map<Face, List<Point3d[]>> cuts = new IdentityHashMap<>();
		AABox box = tool.getBounds();
		List<Point3d[]> toolLoops = Arrays.asList(tool.loops());
		for (Face f : d_faces) {
			if (!f.getBounds().intersects(box, TOL) || coplanar(f.plane, tool.plane))
				continue;
			List<Point3d[]> segs = crossing(tool.plane, toolLoops, f.plane, Arrays.asList(f.loops()));
			if (!segs.isEmpty())
				cuts.put(f, segs);
		}
		recut(cuts, new int[0]);
	}

	/** Adds every face of other. */
	public void merge(Model other)
	{
		for (Face f : new ArrayList<>(other.d_faces))
			addFace(f, f.groups);
	}

	private static AABox bounds(Point3d... pts)
	{
		AABox b = new AABox();
		b.add(pts);
		return b;
	}

	private static List<Point3d[]> to3(Arrangement arr, List<Point2d[]> loops)
	{
		List<Point3d[]> out = new ArrayList<>();
		for (Point2d[] l : loops) {
			Point3d[] p = new Point3d[l.length];
			for (int i = 0; i < p.length; i++)
				p[i] = arr.to3(l[i]);
			out.add(p);
		}
		return out;
	}

	private static boolean coplanar(Plane3d a, Plane3d b)
	{
		Plane3d na = new Plane3d(a).normalize(), nb = new Plane3d(b).normalize();
		return na.epsilonEquals(nb, TOL) || na.epsilonEquals(nb.negate(), TOL);
	}

	/**
	 * Adds the region (loops on plane, with groups and edge groups), splitting it and the faces
	 * it meets.
	 */
	private void insert(Plane3d plane, int[] groups, List<Point3d[]> loops, List<int[][]> edgeGroups)
	{
		AABox box = new AABox();
		for (Point3d[] l : loops)
			box.add(l);
		List<Face> same = new ArrayList<>();
		Map<Face, List<Point3d[]>> cuts = new IdentityHashMap<>();
		List<Point3d[]> newCuts = new ArrayList<>();
		for (Face f : d_faces) {
			if (!f.getBounds().intersects(box, TOL))
				continue;
			if (coplanar(f.plane, plane)) {
				same.add(f);
				continue;
			}
			List<Point3d[]> segs = crossing(plane, loops, f.plane, Arrays.asList(f.loops()));
			if (!segs.isEmpty()) {
				cuts.put(f, segs);
				newCuts.addAll(segs);
			}
		}
		// the faces already there come first, so where they overlap the new one they keep their facing
		Arrangement arr = new Arrangement(same.isEmpty() ? plane : same.get(0).plane, TOL);
		for (Face f : same)
			addRegion(arr, f);
		arr.addRegion(plane, groups, loops, edgeGroups);
		for (Point3d[] c : newCuts)
			arr.addCut(c[0], c[1], new int[0]);
		List<Arrangement.Cell> cells = arr.build(false, null);
		dropFaces(same);
		addCells(arr, cells);
		recut(cuts, new int[0]);
	}

	private static void addRegion(Arrangement arr, Face f)
	{
		List<int[][]> eg = new ArrayList<>();
		for (FaceLoop l : f.edgeLoops)
			eg.add(l.edgeGroups().toArray(new int[0][]));
		arr.addRegion(f.plane, f.groups, Arrays.asList(f.loops()), eg);
		for (Point3d[] w : f.wires)
			arr.addCut(w[0], w[1], new int[0]);
	}

	/** Turns cells into faces, each facing as the first region holding it, keeping the loose cuts inside them. */
	private void addCells(Arrangement arr, List<Arrangement.Cell> cells)
	{
		for (Arrangement.Cell c : cells) {
			List<Point3d[]> wires = new ArrayList<>();
			for (Point2d[] d : arr.dangling) {
				Point2d mid = new Point2d();
				mid.interpolate(d[0], d[1], 0.5);
				if (Arrangement.inside(c.loops, mid))
					wires.add(new Point3d[] { arr.to3(d[0]), arr.to3(d[1]) });
			}
			Plane3d plane = c.owner != null ? new Plane3d(c.owner.plane) : new Plane3d(arr.normal(), arr.to3(c.loops.get(0)[0]));
			List<Point3d[]> loops = to3(arr, c.loops);
			List<int[][]> eg = c.edgeGroups;
			if (plane.getNormal().dot(arr.normal()) < 0) {
				List<int[][]> reg = new ArrayList<>();
				for (int l = 0; l < loops.size(); l++) {
					Point3d[] p = loops.get(l);
					int[][] g = eg.get(l), rg = new int[g.length][];
					Point3d[] rp = new Point3d[p.length];
					for (int i = 0; i < p.length; i++) {
						rp[i] = p[p.length - 1 - i];
						rg[i] = g[(2 * p.length - 2 - i) % p.length];
					}
					loops.set(l, rp);
					reg.add(rg);
				}
				eg = reg;
			}
			Face f = makeFace(plane, c.groups, loops, eg);
			if (f != null)
				f.wires.addAll(wires);
		}
	}

	/** Splits each face along its cut segments (which take groups); true when any face was cut. */
	private boolean recut(Map<Face, List<Point3d[]>> cuts, int[] groups)
	{
		boolean any = false;
		for (Map.Entry<Face, List<Point3d[]>> e : cuts.entrySet()) {
			Face f = e.getKey();
			if (!d_faces.contains(f))
				continue;
			Arrangement arr = new Arrangement(f.plane, TOL);
			addRegion(arr, f);
			for (Point3d[] c : e.getValue())
				arr.addCut(c[0], c[1], groups);
			List<Arrangement.Cell> cells = arr.build(false, null);
			dropFaces(Arrays.asList(f));
			addCells(arr, cells);
			any = true;
		}
		return any;
	}

	/**
	 * The pieces of the line where planes a and b meet that lie inside both the loops of a and
	 * the loops of b.
	 */
	private static List<Point3d[]> crossing(Plane3d a, List<Point3d[]> loopsA, Plane3d b, List<Point3d[]> loopsB)
	{
		Tuple3d[] line = Inter3D.planePlaneIsect(new Plane3d(a).normalize(), new Plane3d(b).normalize(), 1e-9);
		List<Point3d[]> out = new ArrayList<>();
		if (line == null)
			return out;
		Point3d o = (Point3d) line[0];
		Vector3d d = (Vector3d) line[1];
		d.normalize();
		List<double[]> ia = spans(loopsA, b, o, d), ib = spans(loopsB, a, o, d);
		for (double[] s : ia)
			for (double[] t : ib) {
				double lo = Math.max(s[0], t[0]), hi = Math.min(s[1], t[1]);
				if (hi - lo > TOL)
					out.add(new Point3d[] { Util3D.linePoint(o, d, lo), Util3D.linePoint(o, d, hi) });
			}
		return out;
	}

	/** The spans, as parameters along o + t*d, where the line (on the loops' plane) runs inside the loops; other is the plane that cuts out the line. */
	private static List<double[]> spans(List<Point3d[]> loops, Plane3d other, Point3d o, Vector3d d)
	{
		Plane3d p = new Plane3d(other).normalize();
		List<Double> ts = new ArrayList<>();
		for (Point3d[] l : loops)
			for (int i = 0; i < l.length; i++) {
				Point3d a = l[i], b = l[(i + 1) % l.length];
				double da = snap(p.dot(a)), db = snap(p.dot(b));
				if ((da >= 0) != (db >= 0)) {
					Point3d x = new Point3d();
					x.interpolate(a, b, da / (da - db));
					ts.add(Util3D.vector(o, x).dot(d));
				}
			}
		ts.sort(null);
		List<double[]> out = new ArrayList<>();
		for (int i = 0; i + 1 < ts.size(); i += 2)
			out.add(new double[] { ts.get(i), ts.get(i + 1) });
		return out;
	}

	private static double snap(double v)
	{
		return Math.abs(v) <= TOL ? 0 : v;
	}

	// -------------------------------------------------------------------- removing

	/** Removes face; with deleteEdges also the edges no other face uses (deleteVerts is implied). */
	public void deleteFace(Face face, boolean deleteEdges, boolean deleteVerts)
	{
		if (deleteEdges) {
			dropFaces(Arrays.asList(face));
			return;
		}
		d_faces.remove(face);
		for (FaceLoop l : face.edgeLoops)
			for (EdgeUse eu : l.edges)
				eu.edge.faces.remove(face);
	}

	/** Removes an edge (that no face uses); vertices go with their last edge, so deleteVerts is implied. */
	public void deleteEdge(Edge edge, boolean deleteVerts)
	{
		removeEdge(edge);
	}

	// -------------------------------------------------------------------- queries

	public List<Face> getFaces()
	{
		return new ArrayList<>(d_faces);
	}

	/** The faces holding group. */
	public List<Face> getFaces(int group)
	{
		List<Face> out = new ArrayList<>();
		for (Face f : d_faces)
			if (f.partOfGroup(group))
				out.add(f);
		return out;
	}

	/** The faces whose bounds meet box. */
	public List<Face> findFaces(AABox box)
	{
		List<Face> out = new ArrayList<>();
		for (Face f : d_faces)
			if (f.getBounds().intersects(box, TOL))
				out.add(f);
		return out;
	}

	public List<Edge> getEdges()
	{
		return new ArrayList<>(d_edges.values());
	}

	public AABox getBoundingBox()
	{
		AABox b = new AABox();
		for (Edge e : d_edges.values()) {
			b.add(e.v1.loc);
			b.add(e.v2.loc);
		}
		return b;
	}

	/** A point inside face (off its edges and holes), or null for a face without area. */
	public Point3d findPointInFace(Face face)
	{
		Arrangement arr = new Arrangement(face.plane, TOL);
		List<Point2d[]> loops = new ArrayList<>();
		for (Point3d[] l : face.loops()) {
			Point2d[] p = new Point2d[l.length];
			for (int i = 0; i < p.length; i++)
				p[i] = arr.to2(l[i]);
			loops.add(p);
		}
		Point2d in = Arrangement.interiorPoint(loops);
		return in == null ? null : arr.to3(in);
	}

	/** How p lies against face (taken on its plane). */
	static Containment classify(Face face, Point3d p, double tol)
	{
		return new thunderheadeng.geometry.objs.Polygon(face.loops()).classify(p, tol);
	}

	/** True when p lies strictly inside the solid the faces bound (counting the faces a ray from p crosses). */
	public boolean contains(Point3d p)
	{
		if (!getBoundingBox().contains(p, TOL))
			return false;
		Random rnd = new Random(3);
		for (int attempt = 0; attempt < 8; attempt++) {
			Vector3d dir = new Vector3d(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian());
			int n = 0;
			boolean clean = true;
			for (Face f : d_faces) {
				double t = Inter3D.linePlaneIntersectionT(p, dir, f.plane, 1e-9);
				if (Double.isNaN(t) || t < -TOL)
					continue;
				Containment c = classify(f, Util3D.linePoint(p, dir, t), TOL);
				if (t <= TOL && c != Containment.OUTSIDE)
					return false;
				if (c == Containment.INTERSECTS) {
					clean = false;
					break;
				}
				if (c == Containment.INSIDE)
					n++;
			}
			if (clean)
				return n % 2 == 1;
		}
		return false;
	}

	/**
	 * Where the segment crosses face, as pairs (parameter along the segment as a Double, point),
	 * nearest first, for the crossings accept takes (INSIDE the face, or ON its boundary).
	 */
	@SuppressWarnings("rawtypes")
	public Pair[] isect(LineSeg3D seg, Face face, Predicate<ManifoldSolid.PointClassify> accept, double tol)
	{
		Vector3d d = seg.getDir();
		double t = Inter3D.linePlaneIntersectionT(seg.p1, d, face.plane, 1e-12);
		if (Double.isNaN(t) || t < -tol || t > 1 + tol)
			return new Pair[0];
		Point3d x = Util3D.linePoint(seg.p1, d, t);
		Containment c = classify(face, x, tol);
		ManifoldSolid.PointClassify pc = c == Containment.INSIDE ? ManifoldSolid.PointClassify.INSIDE
			: c == Containment.INTERSECTS ? ManifoldSolid.PointClassify.ON : ManifoldSolid.PointClassify.OUTSIDE;
		return accept.test(pc) ? new Pair[] { new Pair<>(t, x) } : new Pair[0];
	}

	/** A copy with its own faces, edges and vertices. */
	@Override
	public Object clone()
	{
		try {
			Model m = (Model) super.clone();
			m.d_faces = new ArrayList<>();
			m.d_verts = new HashMap<>();
			m.d_edges = new LinkedHashMap<>();
			for (Edge e : d_edges.values())
				m.edge(m.vertex(e.v1.loc), m.vertex(e.v2.loc)).addGroups(e.groups);
			for (Face f : d_faces) {
				List<int[][]> eg = new ArrayList<>();
				for (FaceLoop l : f.edgeLoops)
					eg.add(l.edgeGroups().toArray(new int[0][]));
				Face c = m.makeFace(new Plane3d(f.plane), f.groups, Arrays.asList(f.loops()), eg);
				if (c != null)
					c.wires.addAll(f.wires);
			}
			return m;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
