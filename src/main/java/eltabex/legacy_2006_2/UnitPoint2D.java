package eltabex.legacy_2006_2;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/**
 * A point of a 2006.2 model's plane (such as a vertex of a wall's outline) with its unit.
 */
public class UnitPoint2D implements Serializable
{
	static final long serialVersionUID = 1L;

	private final double d_x, d_y;
	private final Unit d_unit;

	/**
	 * The fields are final, so the point never changes after construction.
	 */
	public UnitPoint2D(double x, double y, Unit unit)
	{
		d_x = x;
		d_y = y;
		d_unit = unit;
	}
}
