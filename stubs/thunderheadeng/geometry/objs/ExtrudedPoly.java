/* Stand-in for the thunderheadeng geometry kernel: a polygon swept along a vector into a solid. */
package thunderheadeng.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * The solid swept by poly along extrusion. Its faces are the bottom cap (poly, facing away from
 * the extrusion), the top cap, then one side per polygon edge, loop after loop.
 */
public class ExtrudedPoly extends AGeom
{
	private static final long serialVersionUID = 1L;

	public final IPolygon poly;
	public final Vector3d extrusion;

	public ExtrudedPoly(IPolygon poly, Vector3d extrusion)
	{
		this.poly = poly;
		this.extrusion = extrusion;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> result)
	{
		Point3d[][] bot = new Polygon(loops(poly)).loops(), top = new Point3d[bot.length][];
		// the bottom cap faces away from the sweep
		boolean up = poly.getNormal(true).dot(extrusion) > 0;
		Point3d[][] botCap = new Point3d[bot.length][];
		for (int i = 0; i < bot.length; i++) {
			int n = bot[i].length;
			top[i] = new Point3d[n];
			botCap[i] = new Point3d[n];
			for (int j = 0; j < n; j++) {
				top[i][j] = Util3D.add(bot[i][j], extrusion);
				botCap[i][up ? n - 1 - j : j] = bot[i][j];
			}
		}
		Point3d[][] topCap = new Point3d[bot.length][];
		for (int i = 0; i < bot.length; i++) {
			int n = bot[i].length;
			topCap[i] = new Point3d[n];
			for (int j = 0; j < n; j++)
				topCap[i][up ? j : n - 1 - j] = top[i][j];
		}
		result.add(new Polygon(botCap));
		result.add(new Polygon(topCap));
		for (int i = 0; i < bot.length; i++) {
			int n = bot[i].length;
			for (int j = 0; j < n; j++) {
				int k = (j + 1) % n;
				// with the loop counter-clockwise seen along the sweep, a, b, b', a' faces out
				result.add(up ? new Quad(bot[i][j], bot[i][k], top[i][k], top[i][j])
					: new Quad(bot[i][k], bot[i][j], top[i][j], top[i][k]));
			}
		}
		return result;
	}

	static Point3d[][] loops(IPolygon p)
	{
		Point3d[][] l = new Point3d[p.getNumLoops()][];
		for (int i = 0; i < l.length; i++) {
			l[i] = new Point3d[p.getNumPoints(i)];
			for (int j = 0; j < l[i].length; j++)
				l[i][j] = p.getPoint(i, j);
		}
		return l;
	}

	@Override
	public int getNumPrims(int types)
	{
		if ((types & FACES) == 0)
			return 0;
		int n = 2;
		for (int i = 0; i < poly.getNumLoops(); i++)
			n += poly.getNumPoints(i);
		return n;
	}

	@Override
	public boolean isShell()
	{
		return false;
	}

	@Override
	public IGeom transform(TransformInfo xform, int hints)
	{
		if (xform.isIdentity())
			return this;
		Matrix4d m = xform.getMatrix();
		return new ExtrudedPoly(poly.transform(xform, hints), Util3D.xform(m, extrusion));
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ExtrudedPoly && ((ExtrudedPoly) o).extrusion.equals(extrusion)
			&& PolyUtil.polysEqual(((ExtrudedPoly) o).poly, poly);
	}

	@Override
	public int hashCode()
	{
		return extrusion.hashCode();
	}
}
