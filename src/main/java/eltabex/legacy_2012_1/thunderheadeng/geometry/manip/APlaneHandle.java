package eltabex.legacy_2012_1.thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.LineConstraint;

import thunderheadeng.geometry.Util3D;

/** Drags 2012.1 geometry of type T along the normal of one of its planes. */
public abstract class APlaneHandle<T> implements IHandle
{
	private final T d_orig;
	private T d_current;
	private Point3d d_start;

	protected APlaneHandle(T obj)
	{
		d_orig = obj;
		d_current = obj;
	}

	/** The geometry as last modified. */
	protected T getManipGeom()
	{
		return d_current;
	}

	protected abstract Vector3d getPlaneNormal(T obj);

	/** obj moved by delta along the normal. */
	protected abstract T modify(T obj, double delta);

	@Override
	public boolean equals(Object o)
	{
		return o instanceof APlaneHandle && ((APlaneHandle<?>) o).d_orig.equals(d_orig);
	}

	@Override
	public int hashCode()
	{
		return d_orig.hashCode();
	}

	@Override
	public IIsectFilter getPickFilter()
	{
		return null;
	}

	@Override
	public ISnapConstraint getConstraint(Point3d start)
	{
		return new LineConstraint(start, getPlaneNormal(d_orig));
	}

	@Override
	public void begin(Point3d start, ISnapConstraint constraint)
	{
		d_start = new Point3d(start);
		d_current = d_orig;
	}

	@Override
	public Object modify(Point3d p)
	{
		Vector3d n = Util3D.normalize(getPlaneNormal(d_orig));
		d_current = modify(d_orig, Util3D.vector(d_start, p).dot(n));
		return d_current;
	}

	@Override
	public Object end()
	{
		return d_current;
	}
}
