/* Stand-in for the thunderheadeng geometry kernel: one element source for every primitive. */
package thunderheadeng.geometry.objs.elem;

import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.scene3d.geom.IPrimProps;

/** Gives every primitive the same source. */
public class ElementUniform<T> implements IElemSource<T>
{
	private static final long serialVersionUID = 1L;

	private final IElemSource<T> d_prim;

	public ElementUniform(IElemSource<T> prim)
	{
		d_prim = prim;
	}

	@Override
	public IElemSource<T> getPrimSource(int prim)
	{
		return d_prim;
	}

	@Override
	public T getElement(IPrimitive prim, int vert, Elements.Orient orient, IPrimProps props)
	{
		return d_prim.getElement(prim, vert, orient, props);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ElementUniform && ((ElementUniform<?>) o).d_prim.equals(d_prim);
	}

	@Override
	public int hashCode()
	{
		return d_prim.hashCode();
	}
}
