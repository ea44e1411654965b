/* Stand-in for the thunderheadeng geometry kernel: builds planar graphs from crossing edges (moved from legacy_2012_1). */
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

import javax.vecmath.Point2d;

import thunderheadeng.util.theUtil;

/**
 * Helper class to construct polygons by adding edges
 */
public class PolyBuilder {

    private final double d_distTol;
    private final double d_vertWeldDist;
    private final HashMap<Point2d, Vert> d_vertMap;
    private final List<Edge> d_edges;

    public PolyBuilder(double spatialTol) {
        this(spatialTol, spatialTol);
    }

    public PolyBuilder(double spatialTol, double vertWeldDist) {
        d_vertMap = new LinkedHashMap<Point2d, Vert>();
        d_edges = new ArrayList<Edge>();
        d_distTol = spatialTol;
        d_vertWeldDist = vertWeldDist;
    }

    public boolean addEdge(double x1, double y1, double x2, double y2) {
        return addEdge(new Point2d(x1, y1), new Point2d(x2, y2));
    }

    public boolean addEdge(Point2d p1, Point2d p2) {
        Vert vs = getVert(p1);
        Vert ve = getVert(p2);
        // Both ends welded to one vertex means a zero-length edge, which is rejected and reported
        // with false.
        if (vs == ve) return false;
        Edge e = new Edge(vs, ve, d_distTol);

        for (Edge other : d_edges) {
            for (double[] isects : isect(e, other)) {
                Point2d p = getVert(e, isects[0]);
                // An intersection is recorded only when both edges round to the same grid point;
                // the rounded point then keys the vertex map, so later crossings at that spot
                // reuse one Vert.
                if (p.equals(getVert(other, isects[1]))) {
                    Vert v = d_vertMap.get(p);
                    if (v == null) {
                        v = new Vert(p);
                        d_vertMap.put(p, v);
                    }
                    // The t is recomputed from the welded vertex position so the TreeMap orders
                    // splits by where the vertex actually lies, not by the raw intersection
                    // parameter.
                    if (!e.divs.containsValue(v)) {
                        isects[0] = Inter2D.nearestTOnLineSeg(v.p, e.v1.p, e.v2.p);
                        e.divs.put(isects[0], v);
                    }
                    if (!other.divs.containsValue(v)) {
                        isects[1] = Inter2D.nearestTOnLineSeg(v.p, other.v1.p, other.v2.p);
                        other.divs.put(isects[1], v);
                    }
                }
            }
        }

        d_edges.add(e);
        return true;
    }

    private Point2d getVert(Edge e, double t) {
        return Util2D.round(Util2D.linePoint(e.v1.p, e.v2.p, t), d_distTol);
    }

    private Vert getVert(Point2d p) {
        // Points are keyed by their value rounded to the weld distance, so nearby points share a
        // Vert while the Vert keeps the first unrounded coordinates seen.
        Point2d cp = Util2D.round(p, d_vertWeldDist);
        Vert v = d_vertMap.get(cp);
        if (v == null) {
            v = new Vert(p);
            d_vertMap.put(cp, v);
        }
        return v;
    }

    private List<double[]> isect(Edge e1, Edge e2) {
        // Identical or reversed edges (same Vert objects) fully overlap; reporting both end pairs
        // marks every end as a split of the other.
        if (e1.equals(e2)) {
            List<double[]> results = new ArrayList<double[]>(1);
            results.add(new double[]{0, 0});
            results.add(new double[]{1, 1});
            return results;
        }
        if (!Inter2D.aabbAABBIntersect(e1.d_minx, e1.d_miny, e1.d_maxx, e1.d_maxy, e2.d_minx, e2.d_miny, e2.d_maxx, e2.d_maxy)) {
            return Collections.emptyList();
        }
        double[] p = Inter2D.isectLinesegLineseg(e1.v1.p, e1.v2.p, e2.v1.p, e2.v2.p, d_distTol);
        if (p != null) {
            // A single proper crossing takes precedence; collinear overlap is only tested when
            // there is none.
            return Arrays.asList(new double[][]{p});
        }

        double[][] segs = Inter2D.lineSeglineSegOverlap(e1.v1.p, e1.v2.p, e2.v1.p, e2.v2.p, d_distTol);
        if (segs != null) {
            List<double[]> results = new ArrayList<double[]>(2);
            results.add(new double[]{segs[0][0], segs[1][0]});
            results.add(new double[]{segs[0][1], segs[1][1]});
            return results;
        }

        return Collections.emptyList();
    }

    public Result build() {
        // Several map keys can hold Verts with equal points, so indices are assigned per distinct
        // point in insertion order.
        List<Point2d> verts = new ArrayList<Point2d>(d_vertMap.size());
        HashMap<Point2d, Integer> idxMap = new HashMap<Point2d, Integer>();
        for (Vert v : d_vertMap.values()) {
            if (!idxMap.containsKey(v.p)) {
                idxMap.put(v.p, idxMap.size());
                verts.add(v.p);
            }
        }

        List<Integer> edges = new ArrayList<Integer>(d_edges.size() * 2);
        HashSet<IEdge> written = new HashSet<IEdge>();
        for (Edge e : d_edges) {
            // divs is sorted by t, so consecutive values walk the edge from v1 to v2 and each pair
            // is one piece; edges always contain t=0 and t=1, so next() never fails.
            Iterator<Vert> divIt = e.divs.values().iterator();
            int vinsIdx = idxMap.get(divIt.next().p);
            while (divIt.hasNext()) {
                int voutIdx = idxMap.get(divIt.next().p);
                // Pieces already emitted in either direction are skipped, so overlapping input
                // edges yield each piece once.
                if (written.add(new IEdge(vinsIdx, voutIdx))) {
                    edges.add(vinsIdx);
                    edges.add(voutIdx);
                }
                vinsIdx = voutIdx;
            }
        }

        // edges is a flat array of index pairs: pieces[i] runs from verts[edges[2i]] to
        // verts[edges[2i+1]].
        return new Result(verts.toArray(new Point2d[verts.size()]), theUtil.toIntArray(edges));
    }

    private static class Vert {

        public final Point2d p;

        public Vert(Point2d p) {
            this.p = p;
        }
    }

    private static class Edge {

        private final Vert v1;
        private final Vert v2;
        private final TreeMap<Double, Vert> divs;

        private double d_minx;
        private double d_miny;
        private double d_maxx;
        private double d_maxy;

        public Edge(Vert v1, Vert v2, double tol) {
            this.v1 = v1;
            this.v2 = v2;
            this.divs = new TreeMap<Double, Vert>();
            divs.put(0.0, v1);
            divs.put(1.0, v2);

            if (v1.p.x <= v2.p.x) {
                d_minx = v1.p.x;
                d_maxx = v2.p.x;
            } else {
                d_minx = v2.p.x;
                d_maxx = v1.p.x;
            }

            if (v1.p.y <= v2.p.y) {
                d_miny = v1.p.y;
                d_maxy = v2.p.y;
            } else {
                d_miny = v2.p.y;
                d_maxy = v1.p.y;
            }

            // Boxes are widened by the tolerance so touching or near-touching edges still pass the
            // bounding-box reject test.
            d_minx -= tol;
            d_miny -= tol;
            d_maxx += tol;
            d_maxy += tol;
        }

        public boolean equals(Edge that) {
            return (this.v1 == that.v1 && this.v2 == that.v2) ||
                    (this.v1 == that.v2 && this.v2 == that.v1);
        }
    }

    private static class IEdge {

        private final int from;

        private final int to;

        public IEdge(int from, int to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public int hashCode() {
            // symmetric, so reversed edges hash alike
            return from + to;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            IEdge e = (IEdge) obj;
            return (this.from == e.from && this.to == e.to) ||
                    (this.from == e.to && this.to == e.from);
        }
    }

    public static class Result {

        public final Point2d[] verts;
        public final int[] edges;

        public Result(Point2d[] verts, int[] edges) {
            this.verts = verts;
            this.edges = edges;
        }
    }
}
