package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.util.EventObject;

/**
 * A change of an object of a 2006.2 model: the object and the kind of change (the subclasses say
 * which codes they use).
 */
public class DomainEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * The meaning of the code is defined by the subclasses.
	 */
	private final int d_type;

	public DomainEvent(Object source, int type)
	{
		super(source);
		d_type = type;
	}

	public int getType()
	{
		return d_type;
	}
}
