package eltabex.legacy_2012_1.domain;

import thunderheadeng.units.UnitDouble;

/**
 * A floor of a 2012.1 model: a named storey at an elevation, with its slab thickness and wall
 * height, which the views use to show one level at a time.
 */
public class Floor extends NamedPyroObject
{
	static final long serialVersionUID = 1L;

	/**
	 * Elevation, slab thickness and wall height carry their units and are fixed once built.
	 * Changing one means building a new Floor.
	 */
	private final UnitDouble d_elevation;
	private final UnitDouble d_slabThickness;
	private final UnitDouble d_wallHeight;

	public Floor(String name, UnitDouble elevation, UnitDouble slabThickness, UnitDouble wallHeight)
	{
		super(name);
		d_elevation = elevation;
		d_slabThickness = slabThickness;
		d_wallHeight = wallHeight;
	}

	public UnitDouble getElevation()
	{
		return d_elevation;
	}

	public UnitDouble getSlabThickness()
	{
		return d_slabThickness;
	}

	public UnitDouble getWallHeight()
	{
		return d_wallHeight;
	}
}
