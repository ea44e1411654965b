package eltabex.legacy_2006_2.thunderheadeng.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import eltabex.legacy_2012_1.thunderheadeng.util.AcceptAllFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;

/**
 * The elements of a collection that are of a given type and that a filter keeps, in the
 * collection's order, as a collection of that type (the 2006.2 and 2012.1 framework's class).
 */
public class FilteredCollection<T> extends AbstractCollection<T>
{
	private final Collection<?> d_source;
	private final Class<?> d_type;
	private final IObjectFilter<? super T> d_filter;
	/** The kept elements, or null when they are chosen anew on each pass. */
	private final List<T> d_elements;

	public FilteredCollection(Collection<?> source, Class<?> type)
	{
		// Accepts every instance of the type, chosen once, now.
		this(source, type, new AcceptAllFilter<T>(), true);
	}

	/**
	 * @param immediate whether the filter sees the elements once, now, or on each pass over this
	 *                  collection
	 */
	public FilteredCollection(Collection<?> source, Class<?> type, IObjectFilter<? super T> filter, boolean immediate)
	{
		d_source = source;
		d_type = type;
		d_filter = filter;
		// Immediate takes a snapshot, and later changes to the source are not seen. Otherwise
		// every iterator() and size() call scans the source again, so the two may disagree if the
		// source changes between them.
		d_elements = immediate ? select() : null;
	}

	private List<T> select()
	{
		List<T> kept = new ArrayList<>();
		for (Object o : d_source) {
			// The filter sees only elements of the type.
			if (d_type.isInstance(o)) {
				@SuppressWarnings("unchecked")
				T t = (T) o;
				// shouldFilter true drops the element.
				if (!d_filter.shouldFilter(t))
					kept.add(t);
			}
		}
		return kept;
	}

	@Override
	public Iterator<T> iterator()
	{
		return (d_elements != null ? d_elements : select()).iterator();
	}

	@Override
	public int size()
	{
		return (d_elements != null ? d_elements : select()).size();
	}
}
