/*
 * Profile whose default value is the shared Variant.DEFAULT, carrying only a display name.
 */
package eltabex.domain.variant;

import java.io.Serializable;

/**
 * The "leave it to FDS" kind of a variant.
 */
public class DefaultProfile implements IVarTypeProfile, Serializable {
	static final long serialVersionUID = 1L;

	private final String d_name;

	public DefaultProfile(String name) {
		d_name = name;
	}

	@Override
	public Variant.Type getType() {
		return Variant.Type.DEFAULT;
	}

	@Override
	public String getDisplayName() {
		return d_name;
	}

	@Override
	public Variant getDefaultValue() {
		// The shared constant, so default values compare equal by identity too.
		return Variant.DEFAULT;
	}
}
