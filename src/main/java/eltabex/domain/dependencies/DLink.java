package eltabex.domain.dependencies;

/**
 * Strength of a reference from a record to a record it depends on.
 */
public enum DLink {
	/** The reference may simply be dropped (set to nothing) when the target goes. */
	WEAK,
	/** The dependent cannot live without the target: deleting the target deletes the dependent. */
	STRONG,
	/** The target must be replaced before it can be deleted. */
	REQUIRED
}
