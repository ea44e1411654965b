package eltabex.legacy_2006_2.domain;

import java.awt.Color;

import javax.vecmath.Point3d;

import thunderheadeng.units.UnitDouble;

/** A hole of a 2006.2 model that is not a box: an outline in plan between two heights, cut out of obstructions. */
public class Hole extends AUnalignedFDSObject
{
	static final long serialVersionUID = 1L;

	public Hole(String name, Point3d[] outline, UnitDouble bottom, UnitDouble top, Material material, Color color)
	{
		super(name, outline, bottom, top, material, color);
	}

	/** @return the hole of a file before version 16 */
	public static Hole fromLegacy(eltabex.legacy_2006_2.legacy.v16.Hole legacy)
	{
		// Only the material of face 0 is passed to the constructor.
		Hole out = new Hole(legacy.getName(), legacy.getOutline(), legacy.getBottom(), legacy.getTop(), legacy.getMaterial(0),
			legacy.getColor());
		out.imprint(legacy);
		return out;
	}

	@Override
	public String getFDSType()
	{
		return "HOLE";
	}

	@Override
	public String getTypeDescription()
	{
		return "Hole";
	}

	@Override
	public boolean isSolid()
	{
		// Not solid, as it cuts volume out of obstructions rather than adding it.
		return false;
	}
}
