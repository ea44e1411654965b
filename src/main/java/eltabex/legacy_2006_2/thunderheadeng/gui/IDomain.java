package eltabex.legacy_2006_2.thunderheadeng.gui;

/**
 * A 2006.2 model that its objects report their changes to; it holds the reports while paused.
 */
public interface IDomain
{
	/**
	 * Reports are held until resumeUpdates is called.
	 */
	void pauseUpdates(boolean listen);

	/**
	 * The event may be null; ADomainObject passes null by default.
	 */
	void resumeUpdates(DomainEvent event);

	void fireDomainEvent(DomainEvent event);
}
