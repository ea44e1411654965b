package eltabex.legacy_2006_2.events;

import java.util.Collection;

import eltabex.legacy_2006_2.thunderheadeng.gui.DomainEvent;

/**
 * A change of the records of a list of a 2006.2 model: 3 added, 4 removed, 5 changed.
 */
public class PyroDomainEvent extends DomainEvent
{
	private static final long serialVersionUID = 1L;

	/** A change of one record of the list. */
	public PyroDomainEvent(Object list, Object record, Class<?> recordType, int type)
	{
		// The source is the list, not the record.
		super(list, type);
	}

	/** A change of several records. */
	public PyroDomainEvent(Collection<?> records, Class<?> recordType, int type)
	{
		// The source is the collection of changed records itself.
		super(records, type);
	}
}
