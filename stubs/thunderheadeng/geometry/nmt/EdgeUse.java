/* Stand-in for the thunderheadeng geometry kernel: an edge as a face loop runs along it. */
package thunderheadeng.geometry.nmt;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

/** An edge taken in the direction a face loop runs along it. */
public class EdgeUse
{
	public final Edge edge;
	private final boolean d_forward;

	EdgeUse(Edge edge, boolean forward)
	{
		this.edge = edge;
		d_forward = forward;
	}

	/** Where the loop enters the edge. */
	public Vertex v1()
	{
		return d_forward ? edge.v1 : edge.v2;
	}

	/** Where the loop leaves the edge. */
	public Vertex v2()
	{
		return d_forward ? edge.v2 : edge.v1;
	}

	/** The direction of travel, v2 - v1 (the same for every t along the straight edge). */
	public Vector3d getTangent(double t)
	{
		return Util3D.vector(v1().loc, v2().loc);
	}

	EdgeUse reverse()
	{
		return new EdgeUse(edge, !d_forward);
	}
}
