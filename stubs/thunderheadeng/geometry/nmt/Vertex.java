/* Stand-in for the thunderheadeng geometry kernel: a vertex of a non-manifold model. */
package thunderheadeng.geometry.nmt;

import javax.vecmath.Point3d;

/** A vertex of a {@link Model}; points within the model's tolerance are one vertex. */
public class Vertex
{
	public final Point3d loc;

	Vertex(Point3d loc)
	{
		this.loc = loc;
	}

	@Override
	public String toString()
	{
		return "Vertex" + loc;
	}
}
