/* Stand-in for the thunderheadeng geometry kernel: marks closed geometry as a solid. */
package thunderheadeng.geometry.objs;

import java.util.Collection;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Geometry whose faces close a solid volume. */
public class SolidGeom extends AGeom implements IProxyGeom
{
	private static final long serialVersionUID = 1L;

	private final IGeom d_base;

	public SolidGeom(IGeom base)
	{
		d_base = base;
	}

	@Override
	public IGeom getBase()
	{
		return d_base;
	}

	@Override
	public boolean isShell()
	{
		return false;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> result)
	{
		result.add(d_base);
		return result;
	}

	@Override
	public int getNumPrims(int types)
	{
		return d_base.getNumPrims(types);
	}

	@Override
	public IDOF getDOF()
	{
		return d_base.getDOF();
	}

	@Override
	public IGeom optimize(IPointOptimizer optimizer)
	{
		IGeom o = d_base.optimize(optimizer);
		return o == d_base ? this : new SolidGeom(o);
	}

	@Override
	public IGeom transform(TransformInfo xform, int hints)
	{
		return xform.isIdentity() ? this : new SolidGeom(d_base.transform(xform, hints));
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof SolidGeom && ((SolidGeom) o).d_base.equals(d_base);
	}

	@Override
	public int hashCode()
	{
		return d_base.hashCode() + 1;
	}
}
