/* Stand-in for the thunderheadeng geometry kernel: element values at the vertices of a run of primitives. */
package thunderheadeng.geometry.objs.elem;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.scene3d.geom.IPrimProps;

/** Values stored per vertex of each primitive (or one per primitive), as {@link IElemSource#generate} makes them. */
public class ElementMesh<T> implements IElemSource<T>, Iterable<T>
{
	private static final long serialVersionUID = 1L;

	/** How the values map to primitives. */
	public enum Mapping
	{
		PER_PRIM_VERTEX, PER_PRIM
	}

	/** The indices of a mesh whose values are stored in primitive-vertex order. */
	public static final int[] DIRECT = null;

	public final Mapping mapping;
	public final T[] elements;
	public final int[] indices = DIRECT;
	private final int[] d_starts;

	/** Values for primitives of vertsPerPrim vertices each (one each for PER_PRIM). */
	public ElementMesh(Mapping mapping, T[] elements, int vertsPerPrim)
	{
		this.mapping = mapping;
		this.elements = elements;
		int per = mapping == Mapping.PER_PRIM ? 1 : vertsPerPrim;
		d_starts = new int[elements.length / per + 1];
		for (int i = 0; i < d_starts.length; i++)
			d_starts[i] = i * per;
	}

	/** Values of the given type in a list, primitive i owning those from starts[i] to starts[i + 1]. */
	@SuppressWarnings("unchecked")
	ElementMesh(Mapping mapping, Class<T> type, List<T> values, int[] starts)
	{
		this.mapping = mapping;
		this.elements = values.toArray((T[]) Array.newInstance(type, values.size()));
		d_starts = starts;
	}

	@Override
	public boolean isUnbounded()
	{
		return false;
	}

	@Override
	public int getNumPrims()
	{
		return d_starts.length - 1;
	}

	public T getPrimVertElement(int prim, int vert)
	{
		return mapping == Mapping.PER_PRIM ? elements[prim] : elements[d_starts[prim] + vert];
	}

	@Override
	public T getPrimElement(int prim)
	{
		return getPrimVertElement(prim, 0);
	}

	@Override
	public IElemSource<T> getPrimSource(int prim)
	{
		return new ElementPoly<>(Arrays.copyOfRange(elements, d_starts[prim], d_starts[prim + 1]));
	}

	@Override
	public IElemSource<T> subset(int start, int count)
	{
		return ElementFlattened.of(this, start, count);
	}

	@Override
	public T getElement(IPrimitive prim, int vert, Elements.Orient orient, IPrimProps props)
	{
		return getPrimVertElement(0, vert);
	}

	@Override
	public Iterator<T> iterator()
	{
		return Arrays.asList(elements).iterator();
	}
}
