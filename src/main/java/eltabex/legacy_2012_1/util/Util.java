package eltabex.legacy_2012_1.util;

import java.util.Collection;

import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroObject;

/** Helpers of the 2012.1 model's objects. */
public final class Util
{
	private Util()
	{
	}

	/** Removes from {@code objs} every object that is not of the given type. */
	public static void removeAllNotOfType(Collection<?> objs, Class<?> type)
	{
		// Changes objs in place, so the collection must allow removal.
		objs.removeIf(o -> !type.isInstance(o));
	}

	/** @return the name of the object, or its kind when it has none */
	public static String getName(IPyroObject obj)
	{
		// A null name falls back on the simple class name; an empty name is kept as it is.
		if (obj instanceof INamed && ((INamed) obj).getName() != null)
			return ((INamed) obj).getName();
		return obj.getClass().getSimpleName();
	}
}
