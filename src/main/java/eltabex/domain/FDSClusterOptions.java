package eltabex.domain;

import java.io.Serializable;

/**
 * Options of the last cluster (MPI) run of the model.
 */
public class FDSClusterOptions implements Serializable {
	static final long serialVersionUID = 1L;

	/** Set when the model file moved since the cluster FDS file location was chosen. */
	public boolean hasFileChanged;

	@Override
	public boolean equals(Object o) {
		// Only hasFileChanged takes part, so two options with the same flag are equal.
		return o instanceof FDSClusterOptions && ((FDSClusterOptions) o).hasFileChanged == hasFileChanged;
	}

	@Override
	public int hashCode() {
		return Boolean.hashCode(hasFileChanged);
	}
}
