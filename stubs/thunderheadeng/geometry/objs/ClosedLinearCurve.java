/* Stand-in for the thunderheadeng geometry kernel: a linear curve closed back to its start. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A linear curve with a last piece back to its first vertex. */
public class ClosedLinearCurve extends ALinearCurve
{
	private static final long serialVersionUID = 1L;

	private final ILinearCurve d_base;

	public ClosedLinearCurve(ILinearCurve base)
	{
		d_base = base;
	}

	@Override
	public int getNumVerts()
	{
		return d_base.getNumVerts();
	}

	@Override
	public Point3d getVert(int ix)
	{
		return d_base.getVert(ix);
	}

	@Override
	public boolean isClosed()
	{
		return true;
	}

	@Override
	public ClosedLinearCurve transform(TransformInfo xform, int hints)
	{
		return xform.isIdentity() ? this : new ClosedLinearCurve((ILinearCurve) d_base.transform(xform, hints));
	}
}
