/* Stand-in for the thunderheadeng geometry kernel: a polyhedron with its vertices, edges and faces linked. */
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A polyhedron from its face polygons; equal points are one vertex, and each vertex pair of a face side is one edge. */
public class Solid3D
{
	/** A corner of the solid. */
	public static class Vertex
	{
		private final Point3d d_loc;
		private final List<Face> d_faces = new ArrayList<>();

		Vertex(Point3d loc)
		{
			d_loc = loc;
		}

		public Point3d getLocation()
		{
			return d_loc;
		}

		/** The faces meeting at this vertex. */
		public Collection<Face> getFaces()
		{
			return d_faces;
		}
	}

	/** A side shared by up to two faces (face2 is null on an open side). */
	public static class Edge
	{
		private final Vertex d_p1, d_p2;
		private Face d_face1, d_face2;

		Edge(Vertex p1, Vertex p2)
		{
			d_p1 = p1;
			d_p2 = p2;
		}

		public Vertex getP1() { return d_p1; }
		public Vertex getP2() { return d_p2; }
		public Face getFace1() { return d_face1; }
		public Face getFace2() { return d_face2; }

		/** p2 - p1. */
		public Vector3d getDirection()
		{
			return Util3D.vector(d_p1.d_loc, d_p2.d_loc);
		}
	}

	/** A face polygon with its plane. */
	public static class Face
	{
		private final Point3d[] d_points;
		private final Plane3d d_plane;

		Face(Point3d[] points)
		{
			d_points = points;
			d_plane = new Plane3d(true, points);
		}

		public Point3d[] getPoints() { return d_points; }
		public Plane3d getPlaneEquation() { return d_plane; }
		public Vector3d getNormal() { return d_plane.getNormal(); }
	}

	private final Face[] d_faces;
	private final Vertex[] d_verts;
	private final Edge[] d_edges;

	public Solid3D(List<Point3d[]> faces)
	{
		Map<Point3d, Vertex> verts = new LinkedHashMap<>();
		Map<List<Vertex>, Edge> edges = new LinkedHashMap<>();
		d_faces = new Face[faces.size()];
		for (int i = 0; i < d_faces.length; i++) {
			Point3d[] pts = faces.get(i);
			Face f = d_faces[i] = new Face(pts);
			for (int j = 0; j < pts.length; j++) {
				Vertex a = verts.computeIfAbsent(pts[j], Vertex::new), b = verts.computeIfAbsent(pts[(j + 1) % pts.length], Vertex::new);
				if (!a.d_faces.contains(f))
					a.d_faces.add(f);
				if (a == b)
					continue;
				Edge e = edges.get(Arrays.asList(b, a));
				if (e == null)
					e = edges.computeIfAbsent(Arrays.asList(a, b), k -> new Edge(a, b));
				if (e.d_face1 == null)
					e.d_face1 = f;
				else if (e.d_face1 != f && e.d_face2 == null)
					e.d_face2 = f;
			}
		}
		d_verts = verts.values().toArray(new Vertex[verts.size()]);
		d_edges = edges.values().toArray(new Edge[edges.size()]);
	}

	public Face[] getFaces() { return d_faces; }
	public Vertex[] getVerts() { return d_verts; }
	public Edge[] getEdges() { return d_edges; }
}
