/* Stand-in for the thunderheadeng Swing toolkit: the domain mediator that carries the events. */
package thunderheadeng.gui;

import thunderheadeng.util.Events;

/**
 * Centre of a domain model: holds the {@link Events} through which model objects report changes
 * and lets a caller pause the notifications while it makes several changes.
 */
public class Mediator
{
	private transient Events d_events = new Events();

	private transient boolean d_debugPrinting;

	public Events getEvents()
	{
		return d_events;
	}

	public void setEvents(Events events)
	{
		d_events = events;
	}

	/** Holds the notifications, still recording events, until the matching {@link #resumeUpdates()}. */
	public void pauseUpdates()
	{
		d_events.pause();
	}

	/** @param listen whether events are still recorded while paused */
	public void pauseUpdates(boolean listen)
	{
		d_events.pause(listen);
	}

	/** Ends one pause; the outermost one sends the recorded events. */
	public void resumeUpdates()
	{
		boolean fired = d_events.resume();
		if (d_debugPrinting && fired)
			System.out.println(getClass().getSimpleName() + ": events sent");
	}

	/** @return whether events are being recorded */
	public boolean isListening()
	{
		return d_events.isListening();
	}

	/** Prints a line each time paused events are sent. */
	public void setDebugPrintingEnabled(boolean enabled)
	{
		d_debugPrinting = enabled;
	}
}
