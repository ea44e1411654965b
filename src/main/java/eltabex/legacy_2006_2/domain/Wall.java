package eltabex.legacy_2006_2.domain;

import java.awt.Color;

import javax.vecmath.Point3d;

import thunderheadeng.units.UnitDouble;

/** A wall of a 2006.2 model: a thickened line in plan, raised between two heights. */
public class Wall extends AUnalignedFDSObject
{
	static final long serialVersionUID = 1L;

	public Wall(String name, Point3d[] outline, UnitDouble bottom, UnitDouble top, Material material, Color color)
	{
		super(name, outline, bottom, top, material, color);
	}

	/** @return the wall of a file before version 16 */
	public static Wall fromLegacy(eltabex.legacy_2006_2.legacy.v16.Wall legacy)
	{
		// Only the first material of the legacy wall is passed on; imprint is given the whole
		// legacy object.
		Wall out = new Wall(legacy.getName(), legacy.getOutline(), legacy.getBottom(), legacy.getTop(), legacy.getMaterial(0),
			legacy.getColor());
		out.imprint(legacy);
		return out;
	}

	/**
	 * A wall is exported as an OBST record.
	 */
	@Override
	public String getFDSType()
	{
		return "OBST";
	}

	@Override
	public String getTypeDescription()
	{
		return "Wall";
	}

	@Override
	public boolean isSolid()
	{
		return true;
	}
}
