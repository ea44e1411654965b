package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the objects of a 2006.2 model: an object may belong to several models (its domains),
 * and reports its changes to all of them. The static forms take any object and act only on domain
 * objects.
 */
public abstract class ADomainObject<D extends IDomain> implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a read object belongs to no model. It is null until the first addDomain.
	 */
	private transient Set<D> d_domains;

	public Collection<D> getDomains()
	{
		// Read-only, and empty rather than null when there are no domains.
		return d_domains == null ? Collections.emptySet() : Collections.unmodifiableSet(d_domains);
	}

	public void addDomain(D domain)
	{
		// The set is made on first use. Insertion order fixes the order in which domains are told,
		// and a repeated domain is added once.
		if (d_domains == null)
			d_domains = new LinkedHashSet<>();
		d_domains.add(domain);
	}

	public void removeDomain(D domain)
	{
		if (d_domains != null)
			d_domains.remove(domain);
	}

	public void pauseUpdates()
	{
		// Pausing without an argument listens (true).
		pauseUpdates(true);
	}

	public void resumeUpdates()
	{
		// Resuming without an argument passes a null event.
		resumeUpdates(null);
	}

	public void pauseUpdates(boolean listen)
	{
		for (D d : getDomains())
			d.pauseUpdates(listen);
	}

	public void resumeUpdates(DomainEvent event)
	{
		for (D d : getDomains())
			d.resumeUpdates(event);
	}

	public void fireDomainEvent(DomainEvent event)
	{
		for (D d : getDomains())
			d.fireDomainEvent(event);
	}

	public static void pauseUpdates(Object obj)
	{
		pauseUpdates(obj, true);
	}

	public static void pauseUpdates(Object obj, boolean listen)
	{
		// Anything not a domain object, null included, is ignored.
		if (obj instanceof ADomainObject)
			((ADomainObject<?>) obj).pauseUpdates(listen);
	}

	public static void resumeUpdates(Object obj)
	{
		resumeUpdates(obj, null);
	}

	public static void resumeUpdates(Object obj, DomainEvent event)
	{
		if (obj instanceof ADomainObject)
			((ADomainObject<?>) obj).resumeUpdates(event);
	}

	public static void fireDomainEvent(Object obj, DomainEvent event)
	{
		if (obj instanceof ADomainObject)
			((ADomainObject<?>) obj).fireDomainEvent(event);
	}

	/** A copy that belongs to no model. */
	@Override
	public Object clone()
	{
		try {
			ADomainObject<?> copy = (ADomainObject<?>) super.clone();
			// Without this, the shallow copy would share the original's domain set, and changes to
			// either object would reach both models.
			copy.d_domains = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the class is Cloneable.
			throw new AssertionError(e);
		}
	}
}
