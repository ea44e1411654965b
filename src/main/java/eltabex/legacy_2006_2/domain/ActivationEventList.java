package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The activation events of one kind of an object of a 2006.2 model: each changes the object to a
 * state (0 the first keyword of the kind, such as T_CREATE; 1 the second, such as T_REMOVE) at a
 * time, or when the named heat detector activates.
 */
public class ActivationEventList implements Serializable, Cloneable
{
	static final long serialVersionUID = 1L;

	/** One event: the state it sets and its time (a value with unit) or heat detector label. */
	public static class Event implements Serializable
	{
		static final long serialVersionUID = 1L;

		public final int state;
		public final Object when;

		public Event(int state, Object when)
		{
			this.state = state;
			this.when = when;
		}
	}

	private final int d_type;
	private ArrayList<Event> d_events = new ArrayList<>();

	/** @param type 0 for events by time, 1 for events by heat detector */
	public ActivationEventList(int type)
	{
		d_type = type;
	}

	public int getType()
	{
		return d_type;
	}

	public void add(int state, Object when)
	{
		d_events.add(new Event(state, when));
	}

	public List<Event> getEvents()
	{
		// The caller gets a copy, so changing it leaves this list as it is.
		return new ArrayList<>(d_events);
	}

	@Override
	public Object clone()
	{
		try {
			ActivationEventList copy = (ActivationEventList) super.clone();
			// The list is copied but the Event objects are shared; their fields are final.
			copy.d_events = new ArrayList<>(d_events);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ActivationEventList && ((ActivationEventList) o).d_type == d_type
			&& eventsEqual(((ActivationEventList) o).d_events);
	}

	private boolean eventsEqual(List<Event> other)
	{
		if (other.size() != d_events.size())
			return false;
		for (int i = 0; i < other.size(); i++) {
			// Order counts: the same events in another order are not equal.
			if (other.get(i).state != d_events.get(i).state || !other.get(i).when.equals(d_events.get(i).when))
				return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		// The hash uses only the type and the count, which equal lists always share.
		return d_type * 31 + d_events.size();
	}
}
