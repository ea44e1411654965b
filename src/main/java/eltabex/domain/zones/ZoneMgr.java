package eltabex.domain.zones;

import java.util.Collections;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's pressure zones; the outer zone always comes first.
 */
public class ZoneMgr extends Composite<Zone>
{
	static final long serialVersionUID = 1L;

	public ZoneMgr()
	{
		this(Intl.intl("Zones"));
	}

	public ZoneMgr(String name)
	{
		super(name, Zone.class);
	}

	/** Adds the outer zone when there is none. */
	public void addDefaults()
	{
		// Inserted at index 0, keeping the outer zone first.
		if (getOuter() == null)
			insert(Collections.singletonList(new OuterZone()), 0);
	}

	/** The outer zone, or null. */
	public OuterZone getOuter()
	{
		// Searches nested zones too, through flatten.
		for (Zone z : flatten())
			if (z.isOuter())
				return (OuterZone) z;
		return null;
	}
}
