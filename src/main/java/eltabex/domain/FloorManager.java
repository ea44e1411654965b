package eltabex.domain;

import eltabex.Intl;

/**
 * The model's floors (levels used for drawing, clipping and background images).
 */
public class FloorManager extends Composite<Floor> {
	static final long serialVersionUID = 1L;

	public FloorManager() {
		this(Intl.intl("Floors"));
	}

	public FloorManager(String name) {
		super(name, Floor.class);
	}

	/** Adds a first floor at elevation 0 when the model has none. */
	public void addDefaults() {
		// Only an empty list gets the default floor, so calling this again adds nothing.
		if (isEmpty())
			add(new Floor(Intl.intl("Floor 1")));
	}
}
