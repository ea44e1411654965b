/* Stand-in for the thunderheadeng geometry kernel: element sources listed one per primitive. */
package thunderheadeng.geometry.objs.elem;

import java.util.Arrays;

import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.scene3d.geom.IPrimProps;

/** One source per primitive, held in an array that callers may change in place. */
public class ElementFlattened<T> implements IElemSource<T>
{
	private static final long serialVersionUID = 1L;

	private final IElemSource<T>[] d_prims;

	public ElementFlattened(IElemSource<T>[] prims)
	{
		d_prims = prims;
	}

	/** The sources of primitives start to start + count - 1 of src. */
	@SuppressWarnings("unchecked")
	static <T> ElementFlattened<T> of(IElemSource<T> src, int start, int count)
	{
		IElemSource<T>[] a = new IElemSource[count];
		for (int i = 0; i < count; i++)
			a[i] = src.getPrimSource(start + i);
		return new ElementFlattened<>(a);
	}

	/** The per-primitive sources; changing an entry changes this source. */
	public IElemSource<T>[] getArray()
	{
		return d_prims;
	}

	@Override
	public boolean isUnbounded()
	{
		return false;
	}

	@Override
	public int getNumPrims()
	{
		return d_prims.length;
	}

	@Override
	public IElemSource<T> getPrimSource(int prim)
	{
		return d_prims[prim];
	}

	@Override
	public IElemSource<T> subset(int start, int count)
	{
		return of(this, start, count);
	}

	@Override
	public T getElement(IPrimitive prim, int vert, Elements.Orient orient, IPrimProps props)
	{
		return d_prims[0].getElement(prim, vert, orient, props);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ElementFlattened && Arrays.equals(((ElementFlattened<?>) o).d_prims, d_prims);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(d_prims);
	}
}
