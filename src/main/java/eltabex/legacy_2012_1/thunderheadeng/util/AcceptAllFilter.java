package eltabex.legacy_2012_1.thunderheadeng.util;

/** A filter that leaves nothing out. */
public class AcceptAllFilter<T> implements IObjectFilter<T>
{
	@Override
	public boolean shouldFilter(T obj)
	{
		// False for every object, so a filtered collection keeps them all.
		return false;
	}
}
