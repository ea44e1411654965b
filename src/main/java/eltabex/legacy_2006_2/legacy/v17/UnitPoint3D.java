package eltabex.legacy_2006_2.legacy.v17;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/** The point with unit of files before version 17 ({@code eltabex.UnitPoint3D}). */
public class UnitPoint3D implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * These are measured in d_unit and set only from stored data.
	 */
	private double d_x, d_y, d_z;
	private Unit d_unit;

	public double x()
	{
		return d_x;
	}

	public double y()
	{
		return d_y;
	}

	public double z()
	{
		return d_z;
	}

	public Unit getUnit()
	{
		return d_unit;
	}
}
