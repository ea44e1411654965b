/* Stand-in for the thunderheadeng geometry kernel: builds an element source primitive by primitive. */
package thunderheadeng.geometry.objs.elem;

import java.util.ArrayList;
import java.util.List;

/** Appends the sources of runs of primitives, then gives the source of them all. */
public class ElementBuilder<T>
{
	private final IElemSource<T> d_default;
	private final List<IElemSource<T>> d_prims = new ArrayList<>();

	/** def is the source given when nothing was added. */
	public ElementBuilder(IElemSource<T> def)
	{
		d_default = def;
	}

	/** Appends count primitives taking their sources from src. */
	public void add(IElemSource<T> src, int count)
	{
		for (int i = 0; i < count; i++)
			d_prims.add(src.getPrimSource(i));
	}

	/** The source of everything added: uniform when all primitives share one source. */
	@SuppressWarnings("unchecked")
	public IElemSource<T> finish()
	{
		if (d_prims.isEmpty())
			return d_default;
		IElemSource<T> first = d_prims.get(0);
		boolean uniform = true;
		for (IElemSource<T> s : d_prims)
			uniform &= s == first;
		if (uniform)
			return first == d_default ? d_default : new ElementUniform<>(first);
		return new ElementFlattened<>(d_prims.toArray(new IElemSource[d_prims.size()]));
	}
}
