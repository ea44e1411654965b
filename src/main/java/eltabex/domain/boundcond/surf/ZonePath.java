/*
 * Links two zones as an unordered pair and takes part in dependency tracking, so that replacing a
 * zone updates the pair. equals and hashCode both ignore the order of the zones.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.zones.Zone;
import eltabex.util.Util;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class ZonePath implements Serializable, IDirectDependent
{
	static final long serialVersionUID = 1L;

	private Zone d_zone1;

	private Zone d_zone2;

	public ZonePath(Zone zone1, Zone zone2)
	{
		d_zone1 = zone1;
		d_zone2 = zone2;
	}

	public Zone[] getZones()
	{
		return new Zone[] { d_zone1, d_zone2 };
	}

	/** The paths are the same if they connect the same two zones, in either order. */
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;

		if (!(o instanceof ZonePath))
			return false;

		ZonePath other = (ZonePath) o;

		return (theUtil.equal(d_zone1, other.d_zone1) && theUtil.equal(d_zone2, other.d_zone2))
				|| (theUtil.equal(d_zone1, other.d_zone2) && theUtil.equal(d_zone2, other.d_zone1));
	}

	/** Symmetric in the two zones, to agree with equals. */
	@Override
	public int hashCode()
	{
		// Adding the two hashes makes order irrelevant: path (A, B) and path (B, A) both give
		// hash(A) + hash(B).
		return (d_zone1 == null ? 0 : d_zone1.hashCode()) + (d_zone2 == null ? 0 : d_zone2.hashCode());
	}

	/**
	 * Zone paths can't survive the deletion of one of their zones.
	 */
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T removed, Set<T> replacements)
	{
		Util.keepOnlyNull(replacements);
	}

	@Override
	public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement)
	{
		return new AUndoableTask()
		{
			// Records which slot run changed, so undo restores only that slot; undo relies on run
			// having been called first.
			private boolean d_replZone1;

			@Override
			public void run()
			{
				// Compares by identity. Any old object that is not zone 1 replaces zone 2, and
				// when both zones are the same object only zone 1 changes.
				if (old == d_zone1)
				{
					d_zone1 = (Zone) replacement;
					d_replZone1 = true;
				}
				else
				{
					d_zone2 = (Zone) replacement;
					d_replZone1 = false;
				}
			}

			@Override
			public void undo()
			{
				if (d_replZone1)
					d_zone1 = (Zone) old;
				else
					d_zone2 = (Zone) old;
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> reason)
	{
		// Changes inside a zone need no work here, since the path only holds the zone references.
		return EmptyTask.INSTANCE;
	}

	@Override
	public void takeDepSnapshot(DepList depList)
	{
		// Registers both zones as weak links in a single call.
		depList.add(DLink.WEAK, d_zone1, d_zone2);
	}
}
