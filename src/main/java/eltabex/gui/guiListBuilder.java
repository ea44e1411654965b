package eltabex.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects items and separators for a menu or a form. A separator (or a null item) becomes a null
 * entry of the finalized list; separators are never doubled, nor first or last.
 */
public class guiListBuilder<T>
{
	private final List<T> d_items = new ArrayList<T>();

	public void add(T item)
	{
		d_items.add(item);
	}

	public void addSeparator()
	{
		d_items.add(null);
	}

	/** @return the items, with null standing for one separator between groups */
	public List<T> finalizeList()
	{
		List<T> rv = new ArrayList<T>();
		boolean sep = false;
		for (T item : d_items)
		{
			if (item == null)
			{
				// A separator only counts once an item has been kept, so leading separators are
				// dropped. Runs of separators set the same flag, so they collapse into one.
				sep = !rv.isEmpty();
				continue;
			}
			// The null goes in only before the next item, so a trailing separator is dropped. E.g.
			// [sep, a, sep, sep, b, sep] gives [a, null, b].
			if (sep)
				rv.add(null);
			sep = false;
			rv.add(item);
		}
		return rv;
	}
}
