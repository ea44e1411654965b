package eltabex.domain.variant;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;

/**
 * The constant kind of a variant, with its unit type (an index for SIUS.unit) and default.
 */
public class ConstProfile implements IVarTypeProfile, Serializable {
	static final long serialVersionUID = 1L;

	private final String d_name;
	/**
	 * An index for SIUS.unit.
	 */
	public final int unitType;
	private final UnitDouble d_default;

	/** @param defVal the default constant; may be null when there is none */
	public ConstProfile(String name, int unitType, UnitDouble defVal) {
		d_name = name;
		this.unitType = unitType;
		d_default = defVal;
	}

	@Override
	public Variant.Type getType() {
		return Variant.Type.CONSTANT;
	}

	@Override
	public String getDisplayName() {
		return d_name;
	}

	@Override
	public Variant getDefaultValue() {
		// Returns a new constant each call. With no default it is a constant holding null.
		return Variant.constant(d_default);
	}
}
