/* Stand-in for the thunderheadeng geometry kernel: a face of a non-manifold model. */
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Polygon;

/** A flat face of a {@link Model}: its plane, the groups of the faces it came from, and its loops. */
public class Face
{
	public final Plane3d plane;
	public final int[] groups;
	public final List<FaceLoop> edgeLoops;
	/** Cut segments lying inside the face that do not (yet) divide it. */
	final List<Point3d[]> wires = new ArrayList<>();

	Face(Plane3d plane, int[] groups, List<FaceLoop> edgeLoops)
	{
		this.plane = plane;
		this.groups = groups;
		this.edgeLoops = edgeLoops;
	}

	public boolean partOfGroup(int group)
	{
		return NmtUtil.findGroup(groups, group);
	}

	/** The points of each loop. */
	Point3d[][] loops()
	{
		Point3d[][] l = new Point3d[edgeLoops.size()][];
		for (int i = 0; i < l.length; i++)
			l[i] = edgeLoops.get(i).points();
		return l;
	}

	private AABox d_bounds;

	public AABox getBounds()
	{
		if (d_bounds == null) {
			d_bounds = new AABox();
			for (Point3d[] loop : loops())
				d_bounds.add(loop);
		}
		return new AABox(d_bounds);
	}

	/**
	 * Appends the face's triangles to tris as vertex indices, numbering new points in verts as
	 * they come; hints are reserved.
	 */
	public void triangulate(int hints, Map<Point3d, Integer> verts, List<Integer> tris)
	{
		Mesh m = new Polygon(loops()).triangulate(0);
		for (int ix : m.indices) {
			Point3d p = m.vertices[ix];
			Integer i = verts.get(p);
			if (i == null)
				verts.put(p, i = verts.size());
			tris.add(i);
		}
	}

	/** Turns the face over: its plane flips and its loops run the other way. */
	public void flipOrient()
	{
		plane.negate();
		for (FaceLoop loop : edgeLoops) {
			List<EdgeUse> rev = new ArrayList<>();
			for (EdgeUse eu : loop.edges)
				rev.add(eu.reverse());
			Collections.reverse(rev);
			loop.edges.clear();
			loop.edges.addAll(rev);
		}
	}
}
