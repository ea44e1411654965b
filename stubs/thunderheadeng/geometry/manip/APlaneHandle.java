/* Stand-in for the thunderheadeng geometry kernel: a handle that moves geometry along a plane's normal. */
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.util.Pair;

/** Drags an object of type T along the normal of its plane. */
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

	/** The object as last modified. */
	protected T getManipGeom()
	{
		return d_current;
	}

	protected abstract Vector3d getPlaneNormal(T obj);

	/** obj moved by delta along its normal. */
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
	public Pair<SnapMode, IIsectFilter> getPickFilter()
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
