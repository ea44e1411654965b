/* Stand-in for the thunderheadeng Swing toolkit: base of the objects of a domain model. */
package thunderheadeng.gui;

/**
 * Base of domain objects: keeps the (not serialized) domain and reports the object's changes,
 * additions and removals to the domain's events. Without a domain nothing is reported.
 */
public abstract class ADomainObject<D extends Mediator> implements IDomainObject<D>, java.io.Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	private transient D d_domain;

	@Override
	public D getDomain()
	{
		return d_domain;
	}

	@Override
	public void setDomain(D domain)
	{
		d_domain = domain;
	}

	public void pauseUpdates()
	{
		if (d_domain != null)
			d_domain.pauseUpdates();
	}

	public void pauseUpdates(boolean listen)
	{
		if (d_domain != null)
			d_domain.pauseUpdates(listen);
	}

	public void resumeUpdates()
	{
		if (d_domain != null)
			d_domain.resumeUpdates();
	}

	/** Reports a change of this object on the given channels; @return whether an event was recorded */
	public boolean changedEvt(Object... evt)
	{
		return d_domain != null && d_domain.getEvents().changed(this, evt);
	}

	public boolean addedEvt(Object o)
	{
		return d_domain != null && d_domain.getEvents().added(o);
	}

	public boolean removedEvt(Object o)
	{
		return d_domain != null && d_domain.getEvents().removed(o);
	}

	/** A copy that belongs to no domain. */
	@Override
	@SuppressWarnings("unchecked")
	public Object clone()
	{
		try {
			ADomainObject<D> copy = (ADomainObject<D>) super.clone();
			copy.d_domain = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
