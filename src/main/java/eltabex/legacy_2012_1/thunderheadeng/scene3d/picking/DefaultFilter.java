package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import thunderheadeng.scene3d.picking.GeomType;

/** A filter of picks on 2012.1 geometry by kind of hit; every hit of those kinds passes. */
public class DefaultFilter extends thunderheadeng.scene3d.picking.DefaultFilter implements IIsectFilter
{
	/**
	 * Leaves the kinds of hit to the base filter's no-argument default.
	 */
	public DefaultFilter()
	{
	}

	public DefaultFilter(GeomType... types)
	{
		super(types);
	}

	@Override
	public boolean acceptIntersection(IsectInfo isect)
	{
		// Every hit passes; only the kinds of hit are judged, by the base filter.
		return true;
	}
}
