package eltabex.legacy_2006_2.events;

import eltabex.legacy_2006_2.thunderheadeng.gui.DomainEvent;

/** A change of a grid of a 2006.2 model (5: bounds, divisions or name). */
public class GridDomainEvent extends DomainEvent
{
	private static final long serialVersionUID = 1L;

	/**
	 * type is the kind code in the class comment; grid changes use 5.
	 */
	public GridDomainEvent(Object source, int type)
	{
		super(source, type);
	}
}
