package eltabex.domain.output;

import java.util.ArrayList;
import java.util.List;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Stores data about measurements and post-processing on boundary surfaces in the domain: wall attributes, etc. 
 */
public class Boundaries extends AMeasurementSet {

	/** Serialization version. */
	static final long serialVersionUID = 1L;
	
	/** Characteristic velocity used to calculate the pressure coefficient. */
	private UnitDouble d_pressCoeffCharVel;
	
	/** Gauge temperature used to calculate CFD heat transfer rate. */
	private UnitDouble d_gaugeTemperature;
	
	/** Gauge emissivity to calculate CFD heat transfer rate. */
	private double d_gaugeEmissivity;
	
	/**
	 * Instantiates a new set of boundary measurements.
	 *
	 * @param quants the quantities being measured
	 */
	public Boundaries(IQuantity... quants) {
		super(quants);
		// The characteristic velocity defaults to 1.0 in SIUS unit 8, but only when the pressure
		// coefficient is among the quantities. Otherwise it is null.
		d_pressCoeffCharVel = getQuantities().contains(Quantity.PRESSURE_COEFFICIENT.create()) ? SIUS.newud(1.0, 8) : null;
		d_gaugeTemperature = null;
		// The default gauge emissivity is 0.9.
		d_gaugeEmissivity = 0.9;
	}
	
	@Override
	public int getOutputType() {
		// output type code for boundary data
		return 16;
	}
	
	/**
	 * Gets the characteristic velocity used to calculate the pressure coefficient.
	 *
	 * @return the press coeff char vel
	 */
	public UnitDouble getPressCoeffCharVel() {
		return d_pressCoeffCharVel;
	}
	
	/**
	 * Sets the characteristic velocity used to calculate the pressure coefficient.
	 *
	 * @param d_pressCoeffCharVel the new press coeff char vel
	 */
	public void setPressCoeffCharVel(UnitDouble d_pressCoeffCharVel) {
		this.d_pressCoeffCharVel = d_pressCoeffCharVel;
		changedEvt();
	}
	
	/**
	 * Gets the gauge temperature used to calculate CFD heat transfer rate.
	 *
	 * @return the gauge temperature
	 */
	public UnitDouble getGaugeTemperature() {
		return d_gaugeTemperature;
	}
	
	/**
	 * Sets the gauge temperature used to calculate CFD heat transfer rate.
	 *
	 * @param d_gaugeTemperature the new gauge temperature
	 */
	public void setGaugeTemperature(UnitDouble d_gaugeTemperature) {
		this.d_gaugeTemperature = d_gaugeTemperature;
		changedEvt();
	}
	
	/**
	 * Gets the gauge emissivity used to calculate CFD heat transfer rate.
	 *
	 * @return the gauge emissivity
	 */
	public double getGaugeEmissivity() {
		return d_gaugeEmissivity;
	}
	
	/**
	 * Sets the gauge emissivity used to calculate CFD heat transfer rate.
	 *
	 * @param gaugeEmissivity the new gauge emissivity
	 */
	public void setGaugeEmissivty(double gaugeEmissivity) {
		d_gaugeEmissivity = gaugeEmissivity;
		changedEvt();
	}
	
	/**
	 * Merges two sets of boundary data objects.
	 *
	 * @param first the set of boundaries to which the second set will be merged
	 * @param second the set of boundaries to be merged
	 * @return the resulting merged set, or null if the sets could not be merged
	 */
	public static Boundaries mergeBoundaries(Boundaries first, Boundaries second) {
		// The merge starts empty, so pressure-coefficient and gauge settings come only from the
		// inputs that measure those quantities.
		Boundaries merged = new Boundaries();
		if (!consumeBounds(merged, first))
			return null;
		if (!consumeBounds(merged, second))
			return null;
		return merged;
	}
	
	/**
	 * Consumes a set of boundaries into another one.
	 *
	 * @param merged the set into which the measurements will be merged
	 * @param b2 the set whose measurements will be merged
	 * @return true, if successful
	 */
	private static boolean consumeBounds(Boundaries merged, Boundaries b2) {
		// This works on a copy, and the quantities are written once at the end. On a false return
		// they are never applied, though setters may already have run.
		List<IQuantity> msrs = new ArrayList<IQuantity>(merged.getQuantities());
		for (IQuantity m : b2.getQuantities()) {
			if (m.get().equals(Quantity.PRESSURE_COEFFICIENT)) {
				// If both sides have a pressure coefficient, the merge fails unless their
				// characteristic velocities match.
				if (msrs.contains(m)) {
					if (!theUtil.equal(merged.getPressCoeffCharVel(), b2.getPressCoeffCharVel()))
						return false;
				
				} else {
					msrs.add(m);
					// The first input that brings the pressure coefficient supplies the
					// characteristic velocity.
					merged.setPressCoeffCharVel(b2.getPressCoeffCharVel());
				}
				
			} else if (m.get().equals(Quantity.GAUGE_HEAT_FLUX)) {
				if (msrs.contains(m)) {
					// If both sides have gauge heat flux, the merge fails when their gauge
					// temperatures differ.
					if (!theUtil.equal(merged.getGaugeTemperature(), b2.getGaugeTemperature()))
						return false;
					if (!theUtil.eq(merged.getGaugeEmissivity(), b2.getGaugeEmissivity(), 1e-6))
						return false;
				} else {
					msrs.add(m);
					// The first input that brings gauge heat flux supplies both the gauge
					// temperature and the emissivity.
					merged.setGaugeTemperature(b2.getGaugeTemperature());
					merged.setGaugeEmissivty(b2.getGaugeEmissivity());
				}
				
			} else {
				// All other quantities are unioned, with duplicates skipped.
				if (!msrs.contains(m))
					msrs.add(m);
			}
		}
		merged.setQuantities(msrs);
		return true;
	}
}
