package eltabex.legacy.v78.domain.geom;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * The fire spread of files of versions 77 and 78: spread rate, centre point and radius, which the
 * current vent holds itself.
 */
public class FireSpread implements Serializable
{
	static final long serialVersionUID = 1L;

	public final UnitDouble d_spreadRate;
	public final UnitPoint3D d_centerPoint;
	public final UnitDouble d_radius;

	private FireSpread()
	{
		d_spreadRate = null;
		d_centerPoint = null;
		d_radius = null;
	}
}
