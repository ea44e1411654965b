package eltabex.legacy_2012_1.domain.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;

import thunderheadeng.geometry.objs.IGeom;

/** A statistic of a solid phase quantity over the surfaces in a region of a 2012.1 model (all when none). */
public class SolidMsrStat extends AMsrStat
{
	static final long serialVersionUID = 1L;

	private final List<Surface> d_surfaces;

	public SolidMsrStat(String name, IQuantity msr, IGeom geom, Collection<Surface> surfs, Collection<Integer> stats)
	{
		super(name, msr, geom, stats);
		// The caller's collection is copied. An empty list means all surfaces in the region.
		d_surfaces = new ArrayList<>(surfs);
	}
}
