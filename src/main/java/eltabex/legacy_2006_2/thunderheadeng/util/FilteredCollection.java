package eltabex.legacy_2006_2.thunderheadeng.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The elements of a collection that are of a given type, as a collection of that type.
 */
public class FilteredCollection<T> extends AbstractCollection<T>
{
	private final List<T> d_elements = new ArrayList<>();

	public FilteredCollection(Collection<?> source, Class<?> type)
	{
		for (Object o : source) {
			if (type.isInstance(o)) {
				@SuppressWarnings("unchecked")
				T t = (T) o;
				d_elements.add(t);
			}
		}
	}

	@Override
	public Iterator<T> iterator()
	{
		return d_elements.iterator();
	}

	@Override
	public int size()
	{
		return d_elements.size();
	}
}
