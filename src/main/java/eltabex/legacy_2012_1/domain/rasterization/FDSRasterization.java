package eltabex.legacy_2012_1.domain.rasterization;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;

/**
 * Keeps the extent of each geometric object of a 2012.1 model up to date after each change, as
 * the base from which FDS blocks are made.
 */
public class FDSRasterization
{
	private final PyroMod d_model;
	/**
	 * Keys are compared by identity, so objects that are equal but distinct are kept apart.
	 */
	private final Map<IPyroGeomSrc, AABox> d_bounds = new IdentityHashMap<>();

	public FDSRasterization(PyroMod model)
	{
		d_model = model;
	}

	/** Drops removed objects and measures the added and changed ones anew. */
	public void update(Events events)
	{
		for (EventChannel<?> ch : events.getChannels()) {
			// Removals come before additions within each channel, so an object removed and added
			// in the same channel keeps its extent.
			d_bounds.keySet().removeAll(ch.getRemovedObjs());
			measure(ch.getAddedObjs());
			measure(ch.getChangedObjs());
		}
	}

	private void measure(Collection<?> objs)
	{
		for (Object o : objs) {
			// Objects of other models are ignored.
			if (o instanceof IPyroGeomSrc && ((IPyroGeomSrc) o).getDomain() == d_model)
				d_bounds.put((IPyroGeomSrc) o, ((IPyroGeomSrc) o).getBounds());
		}
	}
}
