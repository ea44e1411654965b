package eltabex.legacy_2006_2.thunderheadeng.util;

import java.util.Arrays;
import java.util.Vector;

/**
 * A vector holding the given elements, in order.
 */
public class VectorFromArray<T> extends Vector<T>
{
	private static final long serialVersionUID = 1L;

	@SafeVarargs
	public VectorFromArray(T... elements)
	{
		// The elements are copied, so later changes to the array do not show.
		super(Arrays.asList(elements));
	}
}
