/* Stand-in for the thunderheadeng geometry kernel: a rectangle in an axis plane. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.HashPool;

/**
 * A rectangle in the plane where axis d_plane (0 x, 1 y, 2 z) equals d_planeVal. Its corners are
 * (d_minx, d_miny) and (d_maxx, d_maxy) in the other two axes taken in order (y, z for the x
 * plane; x, z for y; x, y for z). Its normal points along +axis, or -axis when flipped.
 */
public class AARectangle extends APolygon implements IManipulatable
{
	private static final long serialVersionUID = 1L;

	public final byte d_plane;
	public final double d_planeVal;
	public final double d_minx, d_miny, d_maxx, d_maxy;
	public final boolean flipped;

	public AARectangle(byte plane, double planeVal, double minx, double miny, double maxx, double maxy, boolean flipped)
	{
		d_plane = plane;
		d_planeVal = planeVal;
		d_minx = minx;
		d_miny = miny;
		d_maxx = maxx;
		d_maxy = maxy;
		this.flipped = flipped;
	}

	/** The unit square on z = 0. */
	public AARectangle()
	{
		this((byte) 2, 0, 0, 0, 1, 1, false);
	}

	/** The rectangle with corners min and max, its normal along +axis (see below). */
	public static AARectangle construct(Point3d min, Point3d max)
	{
		return construct(min, max, false);
	}

	/** The rectangle with corners min and max, which must agree on exactly one axis; else null. */
	public static AARectangle construct(Point3d min, Point3d max, boolean flipped)
	{
		double[] a = { min.x, min.y, min.z }, b = { max.x, max.y, max.z };
		int plane = -1;
		for (int i = 0; i < 3; i++) {
			if (a[i] == b[i]) {
				if (plane >= 0)
					return null;
				plane = i;
			}
		}
		if (plane < 0)
			return null;
		int u = plane == 0 ? 1 : 0, v = plane == 2 ? 1 : 2;
		return new AARectangle((byte) plane, a[plane], Math.min(a[u], b[u]), Math.min(a[v], b[v]),
			Math.max(a[u], b[u]), Math.max(a[v], b[v]), flipped);
	}

	private Point3d corner(double s, double t)
	{
		switch (d_plane) {
			case 0:
				return new Point3d(d_planeVal, s, t);
			case 1:
				return new Point3d(s, d_planeVal, t);
			default:
				return new Point3d(s, t, d_planeVal);
		}
	}

	@Override
	public int getNumLoops()
	{
		return 1;
	}

	@Override
	public int getNumPoints(int loop)
	{
		return 4;
	}

	@Override
	public Point3d getPoint(int loop, int index)
	{
		// counter-clockwise about +axis; the y plane's (x, z) order runs the other way
		boolean reverse = flipped != (d_plane == 1);
		int i = reverse ? (4 - index) % 4 : index;
		return corner(i == 0 || i == 3 ? d_minx : d_maxx, i < 2 ? d_miny : d_maxy);
	}

	@Override
	public Vector3d getNormal(boolean ccw)
	{
		double[] n = new double[3];
		n[d_plane] = flipped == ccw ? -1 : 1;
		return new Vector3d(n);
	}

	/** Keeps this rectangle: its coordinates hold no shared points. */
	public AARectangle optimize(HashPool<Point3d> pool)
	{
		return this;
	}

	/** The moved rectangle; an AARectangle again when it stays in an axis plane. */
	@Override
	public IPolygon transform(TransformInfo xform, int hints)
	{
		if (xform.isIdentity())
			return this;
		IPolygon general = super.transform(xform, hints);
		Point3d min = Util3D.xform(xform.getMatrix(), corner(d_minx, d_miny));
		Point3d max = Util3D.xform(xform.getMatrix(), corner(d_maxx, d_maxy));
		Vector3d n = general.getNormal(true);
		int ax = Util3D.getClosestAxis(n);
		double[] nn = { n.x, n.y, n.z };
		if (Math.abs(Math.abs(nn[ax]) - 1) > 1e-12)
			return general;
		double[] a = { min.x, min.y, min.z };
		a[ax] = new double[] { max.x, max.y, max.z }[ax];
		AARectangle r = construct(new Point3d(a), max, nn[ax] < 0);
		return r != null && r.d_plane == ax ? r : general;
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles()
	{
		Point3d min = corner(d_minx, d_miny), max = corner(d_maxx, d_maxy);
		List<IHandle> hs = new ArrayList<>();
		for (int side = 0; side < 6; side++)
			if (side / 2 != d_plane)
				hs.add(new BoxSideHandle(min, max, side, this, (a, b) -> construct(a, b, flipped)));
		return hs;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AARectangle))
			return false;
		AARectangle r = (AARectangle) o;
		return r.d_plane == d_plane && r.d_planeVal == d_planeVal && r.d_minx == d_minx && r.d_miny == d_miny
			&& r.d_maxx == d_maxx && r.d_maxy == d_maxy && r.flipped == flipped;
	}

	@Override
	public int hashCode()
	{
		return java.util.Arrays.hashCode(new double[] { d_plane, d_planeVal, d_minx, d_miny, d_maxx, d_maxy, flipped ? 1 : 0 });
	}
}
