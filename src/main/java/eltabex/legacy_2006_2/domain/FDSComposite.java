package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;

/**
 * A group of geometric objects of a 2006.2 model (the model's walls group and its sub-groups):
 * objects and groups, in order.
 */
public class FDSComposite extends ADomainObject<PyroMod> implements Serializable, Iterable<Object>
{
	static final long serialVersionUID = 1L;

	private String d_name;
	private final Vector<Object> d_children = new Vector<>();

	public FDSComposite(String name)
	{
		d_name = name;
	}

	public String getName()
	{
		return d_name;
	}

	/** Adds an object or a group. */
	@SuppressWarnings("unchecked")
	public void add(Object child)
	{
		d_children.add(child);
		// A new child joins all of the group's current models. Removing a child does not detach it
		// from them.
		if (child instanceof ADomainObject) {
			for (PyroMod d : getDomains())
				((ADomainObject<PyroMod>) child).addDomain(d);
		}
		fireDomainEvent(new FDSObjectDomainEvent(this, 5));
	}

	public boolean remove(Object child)
	{
		boolean removed = d_children.remove(child);
		if (removed)
			fireDomainEvent(new FDSObjectDomainEvent(this, 5));
		return removed;
	}

	/** @return the objects and groups of this group, in order */
	@Override
	public Iterator<Object> iterator()
	{
		// The iterator runs over a copy, so adding or removing children during iteration does not
		// disturb it.
		return new ArrayList<>(d_children).iterator();
	}

	/** @return the objects of the given type in this group (and, if deep, in its sub-groups) */
	public <T> Collection<T> toCollection(Class<T> type, boolean deep)
	{
		List<T> out = new ArrayList<>();
		for (Object c : d_children) {
			if (type.isInstance(c))
				out.add(type.cast(c));
			// A sub-group that is itself of the requested type is added, and its contents are
			// added too.
			if (deep && c instanceof FDSComposite)
				out.addAll(((FDSComposite) c).toCollection(type, true));
		}
		return out;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void addDomain(PyroMod domain)
	{
		super.addDomain(domain);
		// A model added to the group reaches every child that is a domain object, and sub-groups
		// pass it further down.
		for (Object c : d_children) {
			if (c instanceof ADomainObject)
				((ADomainObject<PyroMod>) c).addDomain(domain);
		}
	}
}
