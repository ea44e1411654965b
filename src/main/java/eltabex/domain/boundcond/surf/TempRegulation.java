/*
 * Describes the thermal boundary condition of a surface: net heat flux, gross heat flux with a
 * ramp, fixed temperature, calculated temperature or adiabatic, each with an emissivity, a heat
 * transfer coefficient and a logarithmic flag. The static factories choose the kind by which
 * ThermalBCs fields they fill, and the is...TR queries read the kind back from those same fields,
 * so adding a kind means changing both sides together. The top-level flux, temperature, ramp and
 * emissivity fields are left empty by the constructor. They get values only from deserialization,
 * and readObject folds them into a ThermalBCs when the stream supplied none.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import eltabex.domain.TimeFunction;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class TempRegulation implements Serializable
{
	static final long serialVersionUID = 1L;

	/** Net heat flux through surface. */
	public final UnitDouble d_netHeatFlux;

	/** Surface temperature. */
	public final UnitDouble d_temperature;

	public final UnitDouble d_heatFlux;

	public final TimeFunction d_rampup;

	/** Surface emissivity. */
	public final double d_emissivity;

	/** Heat transfer coefficient. */
	public final UnitDouble d_htCoef;

	/** Heat transfer mode. */
	public final boolean d_logarithmic;

	/**
	 * Holds the actual condition values; every factory sets it, and readObject builds it when the
	 * stream lacks it.
	 */
	public ThermalBCs d_thermalBCs;

	/**
	 * Marks the calculated-temperature kind, which has no field of its own in ThermalBCs; only
	 * newCalcTempTR sets it true.
	 */
	public boolean d_calculatedTemp;

	/**
	 * Leaves the top-level value fields null or zero; only defaultReadObject gives them values.
	 */
	private TempRegulation(ThermalBCs thermalBCs, UnitDouble htCoef, boolean logarithmic, boolean calculatedTemp)
	{
		d_thermalBCs = thermalBCs;
		d_htCoef = htCoef;
		d_logarithmic = logarithmic;
		d_calculatedTemp = calculatedTemp;

		d_netHeatFlux = null;
		d_temperature = null;
		d_heatFlux = null;
		d_rampup = null;
		d_emissivity = 0.0;
	}

	public static TempRegulation newNetHeatFluxTR(UnitDouble netHeatFlux, double emm, UnitDouble htCoef, boolean logarithmic)
	{
		ThermalBCs bcs = new ThermalBCs(netHeatFlux, null, null, null, emm, false);
		return new TempRegulation(bcs, htCoef, logarithmic, false);
	}

	public static TempRegulation newFixedHeatFluxTR(UnitDouble temperature, UnitDouble heatFlux, TimeFunction rampup, double emm, UnitDouble htCoef, boolean logarithmic)
	{
		return new TempRegulation(new ThermalBCs(null, temperature, heatFlux, rampup, emm, false), htCoef,
				logarithmic, false);
	}

	public static TempRegulation newFixedTempTR(UnitDouble temperature, double emm, UnitDouble htCoef, boolean logarithmic)
	{
		return new TempRegulation(new ThermalBCs(null, temperature, null, null, emm, false), htCoef, logarithmic, false);
	}

	public static TempRegulation newCalcTempTR(double emm, UnitDouble htCoef, boolean logarithmic)
	{
		return new TempRegulation(new ThermalBCs(null, null, null, null, emm, false), htCoef, logarithmic, true);
	}

	public static TempRegulation newDefault()
	{
		// Has no flux, no temperature and no heat transfer coefficient, so isFixedTempTR returns
		// true for it.
		return new TempRegulation(new ThermalBCs(null, null, null, null, 0.9, false), null, false, false);
	}

	public static TempRegulation newAdiabaticTR(UnitDouble htCoef, boolean logarithmic)
	{
		return new TempRegulation(new ThermalBCs(null, null, null, null, 1.0, true), htCoef, logarithmic, false);
	}

	/** Default thermal boundary conditions for legacy models. */
	public static TempRegulation legacyDefaultTR()
	{
		// Sets a zero gross heat flux with the default ramp, so isGrossFluxTR is true even though
		// the flux is zero.
		return new TempRegulation(new ThermalBCs(null, null, SIUS.newud(0.0, 33), TimeFunction.newDefault(), 0.9,
				false), null, false, false);
	}

	public boolean isNetHeatFluxTR()
	{
		return d_thermalBCs.d_netHeatFlux != null;
	}

	public boolean isAdiabaticTR()
	{
		return d_thermalBCs.d_adiabatic;
	}

	public boolean isFixedTempTR()
	{
		// Fixed temperature is whatever is left: no net flux, not adiabatic and no gross flux.
		// Instances from newCalcTempTR and newDefault also pass this test, so check isCalcTempTR
		// first where the two must be told apart.
		return !isNetHeatFluxTR() && !isAdiabaticTR() && !isGrossFluxTR();
	}

	public boolean isCalcTempTR()
	{
		return d_calculatedTemp;
	}

	public boolean isGrossFluxTR()
	{
		return d_thermalBCs.d_heatFlux != null;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof TempRegulation))
			return false;

		TempRegulation other = (TempRegulation) o;

		// Compares the coefficient (null-tolerant), the mode flag and the condition values;
		// d_calculatedTemp is not part of the comparison.
		return theUtil.equal(d_htCoef, other.d_htCoef) && d_logarithmic == other.d_logarithmic
				&& d_thermalBCs.equals(other.d_thermalBCs);
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		// Fills every serialized field, including any stream-supplied d_thermalBCs, before the
		// top-level fields are examined.
		s.defaultReadObject();

		UnitDouble heatFlux = d_heatFlux;
		// Applies only to streams from EltaBexObjectInputStream whose version is below 63. There a
		// zero gross flux becomes null, so a condition with a temperature and a 0.0 flux is
		// rebuilt as fixed temperature, and isGrossFluxTR is false.
		if (s instanceof EltaBexObjectInputStream)
			if (((EltaBexObjectInputStream) s).getVersion() < 63)
				if (d_heatFlux.getValueNoUnit() == 0.0)
					heatFlux = null;

		// Rebuilds only when the stream carried no ThermalBCs, so a stored one is kept as is; a
		// rebuilt condition is never adiabatic.
		if (d_thermalBCs == null)
			d_thermalBCs = new ThermalBCs(d_netHeatFlux, d_temperature, heatFlux, d_rampup, d_emissivity, false);
	}

	/**
	 * Immutable group of condition values; which of its fields are non-null selects the kind that
	 * TempRegulation reports.
	 */
	public static class ThermalBCs implements Serializable
	{
		static final long serialVersionUID = 1L;

		public final UnitDouble d_temperature;

		public final UnitDouble d_heatFlux;

		public final UnitDouble d_netHeatFlux;

		public final double d_emissivity;

		public final TimeFunction d_rampup;

		public final boolean d_adiabatic;

		public ThermalBCs(UnitDouble netHeatFlux, UnitDouble temperature, UnitDouble heatFlux, TimeFunction rampup, double emm, boolean adiabatic)
		{
			d_temperature = temperature;
			d_heatFlux = heatFlux;
			d_netHeatFlux = netHeatFlux;
			d_emissivity = emm;
			d_rampup = rampup;
			d_adiabatic = adiabatic;
		}

		@Override
		public int hashCode()
		{
			// Folds all six fields together with the usual 31 multiplier, using the same fields
			// equals compares, so equal values hash alike.
			int result = 7;
			result = 31 * result + theUtil.hashCode(d_temperature);
			result = 31 * result + theUtil.hashCode(d_heatFlux);
			result = 31 * result + theUtil.hashCode(d_netHeatFlux);
			result = 31 * result + theUtil.hashCode(d_rampup);
			result = 31 * result + theUtil.hashCode(d_emissivity);
			result = 31 * result + theUtil.hashCode(d_adiabatic);
			return result;
		}

		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof ThermalBCs))
				return false;

			ThermalBCs other = (ThermalBCs) o;
			// Emissivity is compared exactly with ==, so two values that differ only by rounding
			// are not equal.
			return theUtil.equal(d_temperature, other.d_temperature) && theUtil.equal(d_heatFlux, other.d_heatFlux)
					&& theUtil.equal(d_netHeatFlux, other.d_netHeatFlux) && theUtil.equal(d_rampup, other.d_rampup)
					&& d_emissivity == other.d_emissivity && d_adiabatic == other.d_adiabatic;
		}
	}
}
