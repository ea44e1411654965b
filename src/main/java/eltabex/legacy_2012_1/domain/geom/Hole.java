package eltabex.legacy_2012_1.domain.geom;

import thunderheadeng.geometry.objs.IGeom;

/**
 * A hole of a 2012.1 model (FDS HOLE): a box cut out of the obstructions it crosses.
 */
public class Hole extends AFDSObject
{
	static final long serialVersionUID = 1L;

	/**
	 * This is set at construction and never replaced.
	 */
	private final IGeom d_geom;

	public Hole(String name, IGeom geom)
	{
		super(name);
		d_geom = geom;
	}

	@Override
	public IGeom getGeom()
	{
		return d_geom;
	}
}
