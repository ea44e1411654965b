package eltabex.legacy_2012_1.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Walks the tree of objects of a 2012.1 model.
 */
public final class Hierarchy
{
	private Hierarchy()
	{
	}

	/** @return the objects of the given type among {@code objs} and all their members, depth first */
	public static <T> Collection<T> flatten(Collection<?> objs, Class<T> type)
	{
		List<T> out = new ArrayList<>();
		for (Object o : objs)
			collect(o, type, out);
		return out;
	}

	private static <T> void collect(Object o, Class<T> type, List<T> out)
	{
		// An object is added before its members, so parents precede children.
		if (type.isInstance(o))
			out.add(type.cast(o));
		// Only IPyroObject members are descended into. Other objects can match but are not walked.
		if (o instanceof IPyroObject) {
			for (IPyroObject m : ((IPyroObject) o).getMembers())
				collect(m, type, out);
		}
	}
}
