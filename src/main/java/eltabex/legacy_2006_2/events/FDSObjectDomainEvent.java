package eltabex.legacy_2006_2.events;

import eltabex.legacy_2006_2.thunderheadeng.gui.DomainEvent;

/** A change of a geometric object of a 2006.2 model (0 selection, 5 geometry or properties). */
public class FDSObjectDomainEvent extends DomainEvent
{
	private static final long serialVersionUID = 1L;

	/**
	 * type is one of the kind codes in the class comment, 0 or 5.
	 */
	public FDSObjectDomainEvent(Object source, int type)
	{
		super(source, type);
	}
}
