package eltabex.domain.zones;

import java.util.ArrayList;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.bridge.BridgeList;

/**
 * Finds the leaks of zones among the bridge records.
 */
public class LeakUtil
{
	/** The leaks of zone z in the model. */
	public static List<Leak> getLeaks(PyroMod mod, Zone z)
	{
		return getLeaks(mod.getBridges(), z);
	}

	/** The leaks of zone z in the list. */
	public static List<Leak> getLeaks(BridgeList bridges, Zone z)
	{
		List<Leak> rv = new ArrayList<>();
		// Flattening finds leaks nested anywhere in the bridge list.
		for (Leak l : bridges.flatten(Leak.class))
			if (l.involves(z))
				rv.add(l);
		return rv;
	}

	/** The leak between z1 and z2 in the model, or null. */
	public static Leak getLeak(PyroMod mod, Zone z1, Zone z2)
	{
		// Returns the first match in bridge order.
		for (Leak l : getLeaks(mod, z1))
			if (l.otherZone(z1) == z2)
				return l;
		return null;
	}
}
