/*
 * Pairs a species with a time-varying mass flux or mass fraction, taking the value and time
 * function from TimeBasedValue. Equality needs the inherited value and function and the species to
 * be equal. The hash combines the inherited hash with the species hash as 31*(217 + inherited
 * hash) + species hash.
 */
package eltabex.domain.boundcond.surf;

import eltabex.domain.ExSpec;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;

import thunderheadeng.util.theUtil;

public class SpeciesInjection
		extends TimeBasedValue<Object> {
	static final long serialVersionUID = 1L;
	
	public final ExSpec species;
	
	public SpeciesInjection(ExSpec species, Object massFluxOrFraction, TimeFunction tf) {
		super(massFluxOrFraction, tf);
		this.species = species;
	}
	
	@Override public int hashCode() {
		return 31*(31*7+super.hashCode())+theUtil.hashCode(species);
	}
	
	@Override public boolean equals(final Object o) {
		if (!(o instanceof SpeciesInjection)) return false;
		final SpeciesInjection other = (SpeciesInjection)o;
		return (super.equals(o) && species.equals(other.species));
	}
}
