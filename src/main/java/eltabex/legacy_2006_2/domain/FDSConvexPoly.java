package eltabex.legacy_2006_2.domain;

import java.awt.Color;

import javax.vecmath.Point3d;

import thunderheadeng.units.UnitDouble;

/** A convex solid of a 2006.2 model: a convex polygon in plan between two heights. */
public class FDSConvexPoly extends AUnalignedFDSObject
{
	static final long serialVersionUID = 1L;

	public FDSConvexPoly(String name, Point3d[] outline, UnitDouble bottom, UnitDouble top, Material material, Color color)
	{
		super(name, outline, bottom, top, material, color);
	}

	@Override
	public String getFDSType()
	{
		// Written as an OBST record, the same type a slab writes; only getTypeDescription tells
		// the two apart.
		return "OBST";
	}

	@Override
	public String getTypeDescription()
	{
		return "Convex Solid";
	}

	@Override
	public boolean isSolid()
	{
		return true;
	}
}
