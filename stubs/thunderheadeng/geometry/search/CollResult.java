/* Stand-in for the thunderheadeng geometry kernel: a search result that collects items of one type. */
package thunderheadeng.geometry.search;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Collects the found items that are of type T and pass the filter. */
public class CollResult<S, T extends S> implements IResult<S>
{
	public final List<T> coll = new ArrayList<>();
	private final Class<T> d_cls;
	private final Predicate<? super T> d_filter;

	public CollResult(Class<T> cls)
	{
		this(cls, null);
	}

	public CollResult(Class<T> cls, Predicate<? super T> filter)
	{
		d_cls = cls;
		d_filter = filter;
	}

	@Override
	public void mark(S item, Containment containment)
	{
		if (!d_cls.isInstance(item))
			return;
		T t = d_cls.cast(item);
		if (d_filter == null || d_filter.test(t))
			coll.add(t);
	}
}
