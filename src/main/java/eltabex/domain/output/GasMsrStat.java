package eltabex.domain.output;

import java.util.Collection;
import java.util.function.Predicate;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;

import thunderheadeng.geometry.objs.IGeom;

/**
 * A statistic of a gas quantity over a point, box, plane or mesh.
 */
public class GasMsrStat extends AMsrStat {
	static final long serialVersionUID = 1L;

	public GasMsrStat(String name, IQuantity msr, IGeom geom, Collection<Integer> stats) {
		super(name, msr, stats, geom);
	}

	@Override
	public boolean equals(Object o) {
		// This accepts subclasses too; the shared fields are compared by AMsrStat.
		return o == this || o instanceof GasMsrStat && super.equals(o);
	}

	/**
	 * Mask 1 requires the lowest output-kind bit, and TypeFilter also drops TIME.
	 */
	@Override
	public Predicate<Quantity> getQuantityFilter() {
		// Restricts selectable quantities to the gas-phase type.
		return new QuantityUtil.TypeFilter(1, QuantityType.GAS);
	}
}
