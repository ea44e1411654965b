package eltabex.legacy_2012_1.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.dependencies.DepList;

import thunderheadeng.gui.ADomainObject;
import thunderheadeng.util.Task;

/**
 * Base of the objects of a 2012.1 model: parent, enabled state and the dependencies on other
 * objects.
 */
public abstract class APyroObject extends ADomainObject<PyroMod> implements IPyroObject
{
	static final long serialVersionUID = 1L;

	/**
	 * Transient: after reading, the parent is null until setDomain.
	 */
	private transient IPyroObject d_parent;
	private boolean d_enabled = true;

	@Override
	public Collection<? extends IPyroObject> getMembers()
	{
		// No members by default.
		return Collections.emptyList();
	}

	@Override
	public void setDomain(PyroMod domain, IPyroObject parent)
	{
		setDomain(domain);
		d_parent = parent;
	}

	@Override
	public IPyroObject getParent()
	{
		return d_parent;
	}

	@Override
	public boolean isEnabled()
	{
		return d_enabled;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Fires a change only when the state actually changes.
		if (d_enabled != enabled) {
			d_enabled = enabled;
			changedEvt();
		}
	}

	@Override
	public boolean isMixFracOnly()
	{
		return false;
	}

	@Override
	public boolean invokesMixFrac()
	{
		return false;
	}

	/** Adds the objects this one depends on. */
	public void takeDepSnapshot(DepList deps)
	{
	}

	/** Removes from {@code cands} the objects that cannot stand in for {@code dep}. */
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> cands)
	{
	}

	/** @return the task putting {@code sub} where this object refers to {@code dep}, null if it does not */
	public Task taskReplaceDep(IPyroObject dep, IPyroObject sub)
	{
		// By default the object refers to nothing, so null.
		return null;
	}
}
