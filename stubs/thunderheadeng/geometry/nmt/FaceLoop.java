/* Stand-in for the thunderheadeng geometry kernel: a closed loop of edge uses bounding a face. */
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/** A closed loop of a face: the outline runs counter-clockwise about the face normal, holes the other way. */
public class FaceLoop
{
	public final List<EdgeUse> edges;

	FaceLoop(List<EdgeUse> edges)
	{
		this.edges = edges;
	}

	/** The points where the loop's edge uses start. */
	Point3d[] points()
	{
		Point3d[] p = new Point3d[edges.size()];
		for (int i = 0; i < p.length; i++)
			p[i] = edges.get(i).v1().loc;
		return p;
	}

	/** The groups of each edge, in loop order. */
	List<int[]> edgeGroups()
	{
		List<int[]> g = new ArrayList<>();
		for (EdgeUse eu : edges)
			g.add(eu.edge.groups);
		return g;
	}
}
