package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.APlaneHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IManipulatable;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.scene3d.Rectifier;

/**
 * A rectangle of 2012.1 geometry in an axis plane (0, 1, 2 for x, y, z) at d_planeVal; its in-plane
 * bounds are on the other two axes in order (y, z for the x plane; x, z for y; x, y for z).
 */
public class AARectangle extends APrimitive implements IFace, IManipulatable
{
	static final long serialVersionUID = 1L;

	public final byte d_plane;
	public final double d_planeVal;
	public final double d_minx, d_miny, d_maxx, d_maxy;

	public AARectangle(byte plane, double planeVal, double minx, double miny, double maxx, double maxy)
	{
		d_plane = plane;
		d_planeVal = planeVal;
		d_minx = minx;
		d_miny = miny;
		d_maxx = maxx;
		d_maxy = maxy;
	}

	/** @return the rectangle with corners min and max, which must agree on exactly one axis; else null */
	public static AARectangle construct(Point3d min, Point3d max)
	{
		thunderheadeng.geometry.objs.AARectangle r = thunderheadeng.geometry.objs.AARectangle.construct(min, max, false);
		return r == null ? null : new AARectangle(r.d_plane, r.d_planeVal, r.d_minx, r.d_miny, r.d_maxx, r.d_maxy);
	}

	@Override
	protected thunderheadeng.geometry.objs.AARectangle current()
	{
		return new thunderheadeng.geometry.objs.AARectangle(d_plane, d_planeVal, d_minx, d_miny, d_maxx, d_maxy, false);
	}

	/** @return the unit normal, along +axis */
	public Vector3d getNormal()
	{
		double[] n = new double[3];
		n[d_plane] = 1;
		return new Vector3d(n);
	}

	/** The moved rectangle; a transform that turns it out of the axis planes leaves it as it is. */
	@Override
	public AARectangle transform(Matrix4d xform)
	{
		Point3d min = Util3D.xform(xform, corner(d_minx, d_miny));
		Point3d max = Util3D.xform(xform, corner(d_maxx, d_maxy));
		Rectifier.rectify(min, max);
		AARectangle r = construct(min, max);
		return r != null ? r : this;
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles()
	{
		List<IHandle> handles = new ArrayList<IHandle>();
		for (int side = 0; side < 4; side++)
			handles.add(new SideHandle(this, side));
		return handles;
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

	/** Moves one side (0, 1: low and high first bound; 2, 3: low and high second bound) in the plane. */
	private static class SideHandle extends APlaneHandle<AARectangle>
	{
		private final int d_side;

		public SideHandle(AARectangle rect, int side)
		{
			super(rect);
			d_side = side;
		}

		@Override
		public boolean equals(Object o)
		{
			return super.equals(o) && o instanceof SideHandle && ((SideHandle) o).d_side == d_side;
		}

		@Override
		public int hashCode()
		{
			return super.hashCode() * 4 + d_side;
		}

		@Override
		protected Vector3d getPlaneNormal(AARectangle r)
		{
			double[] n = new double[3];
			n[d_side < 2 ? (r.d_plane == 0 ? 1 : 0) : (r.d_plane == 2 ? 1 : 2)] = 1;
			return new Vector3d(n);
		}

		@Override
		protected AARectangle modify(AARectangle r, double delta)
		{
			double[] b = { r.d_minx, r.d_maxx, r.d_miny, r.d_maxy };
			b[d_side] += delta;
			return new AARectangle(r.d_plane, r.d_planeVal, Math.min(b[0], b[1]), Math.min(b[2], b[3]),
				Math.max(b[0], b[1]), Math.max(b[2], b[3]));
		}

		@Override
		public IGeom getGeom()
		{
			AARectangle r = getManipGeom();
			double[] b = { r.d_minx, r.d_maxx, r.d_miny, r.d_maxy };
			return d_side < 2 ? new LineSeg(r.corner(b[d_side], r.d_miny), r.corner(b[d_side], r.d_maxy))
				: new LineSeg(r.corner(r.d_minx, b[d_side]), r.corner(r.d_maxx, b[d_side]));
		}
	}
}
