package eltabex.legacy_2012_1.domain.dependencies;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The objects one object of a 2012.1 model depends on, each with its link kind.
 */
public class DepList
{
	/**
	 * Keyed by identity, so equal but distinct objects are separate dependencies.
	 */
	private final Map<Object, DLink> d_deps = new IdentityHashMap<>();

	public void add(DLink link, Object dep)
	{
		// Null is ignored. A REQUIRED link is never replaced, while a WEAK one may become
		// REQUIRED.
		if (dep != null && d_deps.get(dep) != DLink.REQUIRED)
			d_deps.put(dep, link);
	}

	public void add(DLink link, Collection<?> deps)
	{
		for (Object dep : deps)
			add(link, dep);
	}
}
