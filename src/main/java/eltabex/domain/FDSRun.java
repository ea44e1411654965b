package eltabex.domain;

import java.io.Serializable;

/**
 * Record of the model's last FDS run, saved with the model.
 */
public class FDSRun implements Serializable {
	static final long serialVersionUID = 1L;

	@Override
	public boolean equals(Object o) {
		// Holds no state, so every FDSRun equals every other.
		return o instanceof FDSRun;
	}

	@Override
	public int hashCode() {
		// The same hash for all instances, matching equals.
		return FDSRun.class.hashCode();
	}
}
