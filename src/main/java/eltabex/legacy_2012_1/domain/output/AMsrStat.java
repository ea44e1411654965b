package eltabex.legacy_2012_1.domain.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;

import thunderheadeng.geometry.objs.IGeom;

/**
 * Base of the statistics of a 2012.1 model (FDS DEVC with STATISTICS): a quantity, the region it
 * is taken over and the statistics taken.
 */
public abstract class AMsrStat extends NamedPyroObject implements IPyroGeomSrc
{
	static final long serialVersionUID = 1L;

	private final IQuantity d_msr;
	private final IGeom d_geom;
	private final List<Integer> d_stats;

	/** @param stats the statistics, as the flags that StatisticMap names */
	protected AMsrStat(String name, IQuantity msr, IGeom geom, Collection<Integer> stats)
	{
		super(name);
		d_msr = msr;
		d_geom = geom;
		// The caller's collection is copied, so later changes to it do not reach this statistic.
		d_stats = new ArrayList<>(stats);
	}

	@Override
	public IGeom getGeom()
	{
		return d_geom;
	}

	public IQuantity getQuantity()
	{
		return d_msr;
	}

	/** @return the statistics taken, as flags */
	public List<Integer> getStats()
	{
		// This returns the stored list itself, not a copy.
		return d_stats;
	}
}
