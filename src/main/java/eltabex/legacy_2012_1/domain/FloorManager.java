package eltabex.legacy_2012_1.domain;

import org.jscience.physics.units.SI;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;

/** The floors of a 2012.1 model. */
public class FloorManager extends Composite<Floor>
{
	static final long serialVersionUID = 1L;

	public FloorManager()
	{
		super("Floors");
	}

	/** Adds the ground floor (elevation 0, 0.25 m slab, 2.75 m walls) when the model has none. */
	public void addDefaults()
	{
		// Only a manager with no floors gets the default floor, so a repeat call, or one after
		// floors were loaded, adds nothing.
		if (size() == 0)
			add(new Floor(Intl.intl("Floor 1"), new UnitDouble(0, SI.METER), new UnitDouble(0.25, SI.METER),
				new UnitDouble(2.75, SI.METER)));
	}
}
