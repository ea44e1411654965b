package eltabex.domain.appearance;

/**
 * Wraps an appearance so that hashed maps and sets compare it by content
 * ({@link Material#pseudoEquals}) rather than by identity.
 */
public class HashMaterial {

	public final Material material;

	public HashMaterial(Material material) {
		this.material = material;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HashMaterial && material.pseudoEquals(((HashMaterial) o).material);
	}

	@Override
	public int hashCode() {
		// Must agree with pseudoEquals, so that appearances with equal content land in the same
		// bucket.
		return material.pseudoHashCode();
	}
}
