package eltabex.domain.output;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;

/**
 * The quantities written to Plot3D files (FDS DUMP PLOT3D_QUANTITY, at most five).
 */
public class Plot3d extends AMeasurementSet {
	static final long serialVersionUID = 1L;

	/** The FDS defaults: temperature, the velocity components and HRRPUV. */
	public Plot3d() {
		// Five defaults already reach the FDS limit of five quantities.
		this(Quantity.TEMPERATURE.create(), Quantity.U_VELOCITY.create(), Quantity.V_VELOCITY.create(),
				Quantity.W_VELOCITY.create(), Quantity.HRRPUV.create());
	}

	public Plot3d(IQuantity... quants) {
		super(quants);
	}

	@Override
	public int getOutputType() {
		// output type code for Plot3D data
		return 64;
	}
}
