package eltabex.domain.devices.measurers;

import eltabex.domain.quantity.Quantity;

import thunderheadeng.units.UnitLineSeg3D;

/**
 * A beam detector: the obscuration along a path (FDS 'PATH OBSCURATION' over XB).
 */
public class PathObscurationMeasurer extends ABeamMeasurer {
	static final long serialVersionUID = 1L;

	public PathObscurationMeasurer(String name, UnitLineSeg3D beam) {
		super(name, Quantity.PATH_OBSCURATION.create(), beam);
	}

	@Override
	public boolean equals(Object o) {
		// Only another PathObscurationMeasurer can be equal; the remaining fields are left to the
		// base class.
		return o instanceof PathObscurationMeasurer && super.equals(o);
	}
}
