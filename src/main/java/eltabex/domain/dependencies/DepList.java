/*
 * Collects, for one owner, pairs of link strength and referenced object in the order added,
 * skipping nulls but keeping duplicates.
 */
package eltabex.domain.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import thunderheadeng.util.Pair;

/**
 * The references that one {@link IDirectDependent} reports, each with its link strength.
 */
public class DepList {

	private final IDirectDependent d_owner;
	private final List<Pair<DLink, Object>> d_links = new ArrayList<>();

	public DepList(IDirectDependent owner) {
		d_owner = owner;
	}

	public IDirectDependent getOwner() {
		return d_owner;
	}

	public void add(DLink link, Object... deps) {
		for (Object dep : deps)
			addOne(link, dep);
	}

	/**
	 * A null collection adds nothing, and neither does a null element inside it.
	 */
	public void add(DLink link, Collection<?> deps) {
		if (deps != null)
			for (Object dep : deps)
				addOne(link, dep);
	}

	private void addOne(DLink link, Object dep) {
		if (dep != null)
			d_links.add(new Pair<>(link, dep));
	}

	public List<Pair<DLink, Object>> getLinks() {
		// Returns the live list, not a copy, so callers see later adds and their own edits change
		// it.
		return d_links;
	}
}
