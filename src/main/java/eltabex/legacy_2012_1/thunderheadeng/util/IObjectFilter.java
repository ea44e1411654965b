package eltabex.legacy_2012_1.thunderheadeng.util;

/** Decides which objects a filtered collection leaves out. */
public interface IObjectFilter<T>
{
	/** @return true when obj is left out */
	boolean shouldFilter(T obj);
}
