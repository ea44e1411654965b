/* Stand-in for the thunderheadeng geometry kernel: an indexed mesh of points, lines, triangles or quads. */
package thunderheadeng.geometry.objs;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.Pair;

/**
 * Primitives sharing one vertex array: indices are taken one (primtype 0, points), two (1, line
 * segments), three (2, triangles) or four (3, quads) at a time.
 */
public class Mesh extends AGeom
{
	private static final long serialVersionUID = 1L;

	/** The answer of {@link Mesh#testClosed()}. */
	public enum ClosedTest
	{
		CLOSED, ONE_FACE, WRONG_TYPE, EDGE_OPEN
	}

	public final Point3d[] vertices;
	public final int[] indices;
	public final byte primtype;

	public Mesh(Point3d[] vertices, int[] indices, byte primtype)
	{
		this.vertices = vertices;
		this.indices = indices;
		this.primtype = primtype;
	}

	public Mesh(Point3d[] vertices, List<Integer> indices, byte primtype)
	{
		this(vertices, indices.stream().mapToInt(Integer::intValue).toArray(), primtype);
	}

	private int stride()
	{
		return primtype + 1;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> result)
	{
		int s = stride();
		for (int i = 0; i + s <= indices.length; i += s) {
			Point3d a = vertices[indices[i]];
			switch (primtype) {
				case 0:
					result.add(new Point(a));
					break;
				case 1:
					result.add(new LineSeg(a, vertices[indices[i + 1]]));
					break;
				case 2:
					result.add(new Triangle(a, vertices[indices[i + 1]], vertices[indices[i + 2]]));
					break;
				default:
					result.add(new Quad(a, vertices[indices[i + 1]], vertices[indices[i + 2]], vertices[indices[i + 3]]));
			}
		}
		return result;
	}

	@Override
	public int getNumPrims(int types)
	{
		int type = primtype == 0 ? POINTS : primtype == 1 ? CURVES : FACES;
		return (types & type) != 0 ? indices.length / stride() : 0;
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		for (int i : indices)
			box.add(vertices[i]);
		return box;
	}

	@Override
	public Mesh optimize(IPointOptimizer optimizer)
	{
		Point3d[] v = new Point3d[vertices.length];
		boolean same = true;
		for (int i = 0; i < v.length; i++)
			same &= (v[i] = optimizer.getExisting(vertices[i])) == vertices[i];
		return same ? this : new Mesh(v, indices, primtype);
	}

	@Override
	public IGeom transform(TransformInfo xform, int hints)
	{
		if (xform.isIdentity())
			return this;
		Point3d[] v = new Point3d[vertices.length];
		for (int i = 0; i < v.length; i++)
			v[i] = Util3D.xform(xform.getMatrix(), vertices[i]);
		int[] ix = indices;
		if (primtype >= 2 && xform.getMatrix().determinant() < 0) {
			// a mirror turns the faces inside out; reverse each face to keep its normal
			ix = indices.clone();
			int s = stride();
			for (int i = 0; i + s <= ix.length; i += s)
				for (int j = 0; j < s / 2; j++) {
					int t = ix[i + j];
					ix[i + j] = ix[i + s - 1 - j];
					ix[i + s - 1 - j] = t;
				}
		}
		return new Mesh(v, ix, primtype);
	}

	/**
	 * Whether the faces close a solid: every edge (between equal points) must be shared by exactly
	 * two faces running it in opposite directions. EDGE_OPEN comes with the edge's two points.
	 */
	public Pair<ClosedTest, Object[]> testClosed()
	{
		if (primtype < 2)
			return new Pair<>(ClosedTest.WRONG_TYPE, null);
		int s = stride();
		if (indices.length / s <= 1)
			return new Pair<>(ClosedTest.ONE_FACE, null);
		Map<List<Point3d>, Integer> count = new HashMap<>();
		for (int i = 0; i + s <= indices.length; i += s)
			for (int j = 0; j < s; j++) {
				Point3d a = vertices[indices[i + j]], b = vertices[indices[i + (j + 1) % s]];
				count.merge(List.of(a, b), 1, Integer::sum);
			}
		for (Map.Entry<List<Point3d>, Integer> e : count.entrySet()) {
			List<Point3d> edge = e.getKey();
			if (e.getValue() != 1 || count.getOrDefault(List.of(edge.get(1), edge.get(0)), 0) != 1)
				return new Pair<>(ClosedTest.EDGE_OPEN, new Point3d[] { edge.get(0), edge.get(1) });
		}
		return new Pair<>(ClosedTest.CLOSED, null);
	}

	/** This mesh as a solid. */
	public IGeom toSolid()
	{
		return new SolidGeom(this);
	}
}
