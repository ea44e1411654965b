/* Stand-in for the thunderheadeng geometry kernel: an edge of a non-manifold model. */
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

/**
 * An edge between two vertices of a {@link Model}, with the faces that use it (none for a loose
 * edge) and the groups of whatever made it.
 */
public class Edge
{
	public final Vertex v1;
	public final Vertex v2;
	public final List<Face> faces = new ArrayList<>();
	public int[] groups = new int[0];

	Edge(Vertex v1, Vertex v2)
	{
		this.v1 = v1;
		this.v2 = v2;
	}

	public boolean partOfGroup(int group)
	{
		return NmtUtil.findGroup(groups, group);
	}

	void addGroups(int[] g)
	{
		groups = NmtUtil.union(groups, g);
	}

	@Override
	public String toString()
	{
		return "Edge[" + v1.loc + " - " + v2.loc + "]";
	}
}
