package eltabex.legacy_2006_2.events;

import eltabex.legacy_2006_2.thunderheadeng.gui.DomainEvent;

/** A change of a whole 2006.2 model, such as the reading of a file into it. */
public class PyroModDomainEvent extends DomainEvent
{
	private static final long serialVersionUID = 1L;

	/** Kind of the event that a model was filled from a file. */
	public static final int OPEN = 1;

	private PyroModDomainEvent(int type)
	{
		// The class itself is the source, as the event is tied to no one model object.
		super(PyroModDomainEvent.class, type);
	}

	public static PyroModDomainEvent newOpenInstance()
	{
		return new PyroModDomainEvent(OPEN);
	}
}
