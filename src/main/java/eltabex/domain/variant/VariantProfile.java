package eltabex.domain.variant;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The kinds of value a variant property allows; the first kind gives the property's default.
 */
public class VariantProfile implements Serializable {
	static final long serialVersionUID = 1L;

	private final List<IVarTypeProfile> d_types;

	public VariantProfile(IVarTypeProfile... types) {
		// The list cannot be changed through this class.
		d_types = Collections.unmodifiableList(Arrays.asList(types));
	}

	public List<IVarTypeProfile> getAllowableTypes() {
		return d_types;
	}

	/** The default value of the first kind. */
	public Variant getDefault() {
		// Throws if the profile was built with no kinds.
		return d_types.get(0).getDefaultValue();
	}
}
