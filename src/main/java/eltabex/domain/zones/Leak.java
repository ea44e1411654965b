package eltabex.domain.zones;

import java.util.Collection;

import eltabex.domain.IPyroObject;
import eltabex.domain.bridge.ABridgeObj;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A leakage area between two zones (FDS ZONE LEAK_AREA).
 */
public class Leak extends ABridgeObj
{
	static final long serialVersionUID = 1L;

	/**
	 * Zones are matched by identity in equals, hashCode and the lookups.
	 */
	public final Zone zone1, zone2;
	public final UnitDouble area;

	public Leak(Zone zone1, Zone zone2, UnitDouble area)
	{
		this.zone1 = zone1;
		this.zone2 = zone2;
		this.area = area;
	}

	/** True if the leak joins z to another zone. */
	public boolean involves(Zone z)
	{
		// Uses identity, so an equal but distinct zone does not count.
		return zone1 == z || zone2 == z;
	}

	/** The zone at the other end from z, or null when z is not an end. */
	public Zone otherZone(Zone z)
	{
		// If both ends are z, this gives z.
		if (z == zone1)
			return zone2;
		if (z == zone2)
			return zone1;
		return null;
	}

	@Override
	public void getBridgedObjects(Collection<IPyroObject> des)
	{
		des.add(zone1);
		des.add(zone2);
	}

	/** Equal when joining the same zones (either way round) with the same area. */
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof Leak))
			return false;
		Leak l = (Leak) o;
		// Zones are compared by identity, so a leak from A to B equals one from B to A.
		return (l.zone1 == zone1 && l.zone2 == zone2 || l.zone1 == zone2 && l.zone2 == zone1) && theUtil.equal(area, l.area);
	}

	@Override
	public int hashCode()
	{
		// The sum does not depend on order, so it agrees with equals either way round.
		return System.identityHashCode(zone1) + System.identityHashCode(zone2) + theUtil.hashCode(area);
	}

	@Override
	public boolean isEquiv(Object o)
	{
		return equals(o);
	}
}
