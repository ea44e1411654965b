/* Stand-in for the thunderheadeng geometry kernel: the element values of one primitive's vertices. */
package thunderheadeng.geometry.objs.elem;

import java.util.Arrays;

import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.scene3d.geom.IPrimProps;

/** The values at the vertices of one primitive (of a polygon, in loop order). */
public class ElementPoly<T> implements IElemSource<T>
{
	private static final long serialVersionUID = 1L;

	private final T[] d_values;

	public ElementPoly(T[] values)
	{
		d_values = values;
	}

	@Override
	public T getElement(IPrimitive prim, int vert, Elements.Orient orient, IPrimProps props)
	{
		return d_values.length == 0 ? null : d_values[vert % d_values.length];
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ElementPoly && Arrays.equals(((ElementPoly<?>) o).d_values, d_values);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(d_values);
	}
}
