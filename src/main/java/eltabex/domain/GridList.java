package eltabex.domain;

import java.util.ArrayList;
import java.util.List;

import eltabex.Intl;

/**
 * The model's meshes and mesh groups, in FDS order.
 */
public class GridList extends Composite<Grid> {
	static final long serialVersionUID = 1L;

	public GridList() {
		this(Intl.intl("Meshes"));
	}

	public GridList(String name) {
		super(name, Grid.class);
	}

	/** The meshes of the list and its groups, in order. */
	@Override
	public List<Grid> flatten() {
		// A fresh ArrayList, so a caller may change it without touching this list.
		return new ArrayList<>(super.flatten());
	}
}
