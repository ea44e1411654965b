package eltabex.legacy_2006_2.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A line of a 2006.2 model's drawing (such as a vent's normal arrow). */
public class Line implements Primitive
{
	private final Point3d[] d_points;
	private final Vector3d d_axis;
	private PrimProps d_props;

	/** @param axis the direction the line's width is drawn across */
	public Line(Point3d begin, Point3d end, Vector3d axis, PrimProps props)
	{
		// The end points are copied, so later changes to begin and end do not move the line.
		d_points = new Point3d[] { new Point3d(begin), new Point3d(end) };
		d_axis = axis;
		d_props = props;
	}

	@Override
	public Point3d[] getPoints()
	{
		return d_points.clone();
	}

	/**
	 * The axis stands as the normal; it is the vector given to the constructor, not a copy.
	 */
	@Override
	public Vector3d getNormal()
	{
		return d_axis;
	}

	@Override
	public PrimProps getProps()
	{
		return d_props;
	}

	@Override
	public void setProps(PrimProps props)
	{
		d_props = props;
	}
}
