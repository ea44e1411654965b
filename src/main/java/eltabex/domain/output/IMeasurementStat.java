package eltabex.domain.output;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.quantity.IQuantity;

/**
 * A measurement point (such as a thermocouple or heat flux gauge).
 */
public interface IMeasurementStat extends INamed, IPyroGeomSrc, ICustomFDSPropsContainer {
	
	/** The constant serialVersionUID. */
	static final long serialVersionUID = 7173967221677950372L;
	
	/**
	 * Gets the quantity being measured.
	 *
	 * @return the quantity being measured
	 */
	public abstract IQuantity getQuantity();
	
	/**
	 * Gets the stats to export.
	 *
	 * @return the stats to export
	 */
	public abstract Set<Integer> getStats();
	
	/**
	 * Sets the stats to export.
	 *
	 * @param stats the new stats to export
	 */
	public abstract void setStats(Collection<Integer> stats);
	
	@Override
	public default void getCustomFDSTypes(Collection<String> types) {
		// Every measurement stat exposes its custom FDS props under the DEVC type. AMsrStat
		// returns the same props whatever type is asked for.
		types.add("DEVC");
	}
}
