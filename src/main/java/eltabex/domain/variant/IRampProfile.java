package eltabex.domain.variant;

import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.ramp.IRampInput;

/**
 * The ramp kind of a variant, with the inputs a ramp may be a function of.
 */
public interface IRampProfile extends IVarTypeProfile {

	/** The inputs offered for the model, the default first. */
	Collection<IRampInput> getRampInputs(PyroMod mod);
}
