package eltabex.legacy_2012_1.domain;

import java.util.List;

/** The meshes of a 2012.1 model. */
public class GridList extends Composite<Grid>
{
	static final long serialVersionUID = 1L;

	public GridList()
	{
		super("Meshes");
	}

	/** @return the meshes */
	public List<Grid> flatten()
	{
		// A new list of every Grid here and in nested composites, depth first.
		return flatten(Grid.class);
	}
}
