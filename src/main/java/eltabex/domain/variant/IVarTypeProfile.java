package eltabex.domain.variant;

/**
 * One kind of value a {@link VariantProfile} allows, with its name and default.
 */
public interface IVarTypeProfile {

	Variant.Type getType();

	String getDisplayName();

	/**
	 * Each profile decides whether this is shared or new.
	 */
	Variant getDefaultValue();
}
