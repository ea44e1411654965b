/* Stand-in for the thunderheadeng geometry kernel: geometry with nothing in it. */
package thunderheadeng.geometry.objs;

import java.util.Collection;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** No geometry at all. */
public final class EmptyGeom extends AGeom
{
	private static final long serialVersionUID = 1L;

	public static final EmptyGeom INSTANCE = new EmptyGeom();

	private EmptyGeom()
	{
	}

	private Object readResolve()
	{
		return INSTANCE;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> result)
	{
		return result;
	}

	@Override
	public boolean canExplode()
	{
		return false;
	}

	@Override
	public IGeom transform(TransformInfo xform, int hints)
	{
		return this;
	}
}
