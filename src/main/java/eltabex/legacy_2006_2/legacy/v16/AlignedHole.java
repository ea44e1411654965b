package eltabex.legacy_2006_2.legacy.v16;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.ActivationEventList;

/** The box hole of files before version 16 (a block without materials). */
public class AlignedHole extends AlignedBlock
{
	static final long serialVersionUID = 1L;

	public AlignedHole(UnitPoint3D min, UnitPoint3D max, String name)
	{
		// Null materials are what make the block a hole.
		super(min, max, name, null);
	}

	/** @return the hole of a file before version 15 */
	public static AlignedHole fromLegacy(eltabex.legacy_2006_2.legacy.v15.Hole hole)
	{
		AlignedHole h = new AlignedHole(hole.getMinPoint(), hole.getMaxPoint(), hole.getName());
		h.setColor(hole.getColor());
		h.setVisible(hole.isVisible());
		// Events are copied type by type, keeping each list's order. Color and visibility are
		// already set.
		for (ActivationEventList list : hole.getEventsSeparatedByType()) {
			for (ActivationEventList.Event e : list.getEvents())
				h.addEvent(list.getType(), e.state, e.when);
		}
		return h;
	}
}
