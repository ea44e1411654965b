package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Iterator;

/** The records of a 2006.2 list as a collection (read only). */
public class PyroCollection<V extends Serializable> extends AbstractCollection<V>
{
	private final IPyroManager<?, V> d_list;

	public PyroCollection(IPyroManager<?, V> list)
	{
		d_list = list;
	}

	@Override
	public Iterator<V> iterator()
	{
		// Iterates the list itself, so later changes to the list show through.
		// AbstractCollection's add throws UnsupportedOperationException.
		return d_list.iterator();
	}

	@Override
	public int size()
	{
		return d_list.size();
	}
}
