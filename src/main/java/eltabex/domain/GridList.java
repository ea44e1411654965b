package eltabex.domain;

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
}
