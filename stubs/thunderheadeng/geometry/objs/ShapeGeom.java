/* Stand-in for the thunderheadeng geometry kernel: a 2D shape placed in 3D. */
package thunderheadeng.geometry.objs;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** The outline of a 2D shape, drawn in the xy plane and placed by a matrix; one curve per subpath. */
public class ShapeGeom extends AGeom
{
	private static final long serialVersionUID = 1L;

	private static final double FLATNESS = 1e-3;

	private final List<Point3d[]> d_paths = new ArrayList<>();
	private final List<Boolean> d_closed = new ArrayList<>();

	public ShapeGeom(Shape shape, Matrix4d xform)
	{
		double[] c = new double[6];
		List<Point3d> cur = new ArrayList<>();
		for (PathIterator it = shape.getPathIterator(null, FLATNESS); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO)
				flush(cur, false);
			if (type == PathIterator.SEG_CLOSE)
				flush(cur, true);
			else
				cur.add(Util3D.xform(xform, new Point3d(c[0], c[1], 0)));
		}
		flush(cur, false);
	}

	private ShapeGeom()
	{
	}

	private void flush(List<Point3d> cur, boolean closed)
	{
		if (cur.size() > 1) {
			d_paths.add(cur.toArray(new Point3d[cur.size()]));
			d_closed.add(closed);
		}
		cur.clear();
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> result)
	{
		for (int i = 0; i < d_paths.size(); i++) {
			PolyLine line = new PolyLine(d_paths.get(i));
			result.add(d_closed.get(i) ? new ClosedLinearCurve(line) : line);
		}
		return result;
	}

	@Override
	public IGeom transform(TransformInfo xform, int hints)
	{
		if (xform.isIdentity())
			return this;
		ShapeGeom g = new ShapeGeom();
		for (int i = 0; i < d_paths.size(); i++) {
			Point3d[] p = d_paths.get(i).clone();
			for (int j = 0; j < p.length; j++)
				p[j] = Util3D.xform(xform.getMatrix(), p[j]);
			g.d_paths.add(p);
			g.d_closed.add(d_closed.get(i));
		}
		return g;
	}
}
