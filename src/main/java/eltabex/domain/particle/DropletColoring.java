/*
 * Keeps the chosen property codes as a read-only set; equality and hash come from that set, so two
 * colorings with the same codes in a different order are equal.
 */
package eltabex.domain.particle;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Particles colored by droplet properties (FDS QUANTITIES): 0 temperature, 1 diameter, 2 velocity,
 * 3 mass, 4 age.
 */
public class DropletColoring implements IColoring {
	static final long serialVersionUID = 1L;

	public final Set<Integer> d_properties;

	public DropletColoring(Collection<Integer> properties) {
		// Copying first drops duplicates, keeps first-seen order, and stops later changes to the
		// caller's collection from reaching this object.
		d_properties = Collections.unmodifiableSet(new LinkedHashSet<>(properties));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DropletColoring && ((DropletColoring) o).d_properties.equals(d_properties);
	}

	@Override
	public int hashCode() {
		return d_properties.hashCode();
	}
}
