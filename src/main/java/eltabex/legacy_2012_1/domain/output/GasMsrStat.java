package eltabex.legacy_2012_1.domain.output;

import java.util.Collection;

import eltabex.legacy_2012_1.domain.quantity.IQuantity;

import thunderheadeng.geometry.objs.IGeom;

/** A statistic of a gas phase quantity over a region of a 2012.1 model. */
public class GasMsrStat extends AMsrStat
{
	static final long serialVersionUID = 1L;

	public GasMsrStat(String name, IQuantity msr, IGeom geom, Collection<Integer> stats)
	{
		// The statistics collection is copied by the base class.
		super(name, msr, geom, stats);
	}
}
