package eltabex.domain.bridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.util.Util;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * A record relating other records (a leak between two zones, a loss between two ducts). It lives
 * only as long as the records it relates: deleting one deletes the bridge.
 */
public abstract class ABridgeObj extends APyroObject implements IDirectDependent
{
	static final long serialVersionUID = 1L;

	/** Adds the related records. */
	public abstract void getBridgedObjects(Collection<IPyroObject> des);

	@Override
	public void takeDepSnapshot(DepList list)
	{
		List<IPyroObject> objs = new ArrayList<>();
		getBridgedObjects(objs);
		// STRONG: deleting any related record deletes this bridge.
		list.add(DLink.STRONG, objs);
	}

	/** A bridge cannot be moved onto other records, only deleted with them. */
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> replacements)
	{
		// Only null may remain, so no record can stand in for a related one. DepUtil then passes
		// null to taskReplaceDep.
		Util.keepOnlyNull(replacements);
	}

	@Override
	public Task taskReplaceDep(IPyroObject oldDep, IPyroObject newDep)
	{
		// Nothing to redirect: a bridge is only ever deleted together with its records.
		return EmptyTask.INSTANCE;
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		return EmptyTask.INSTANCE;
	}
}
