package eltabex.legacy_2006_2.domain;

import java.util.List;

import thunderheadeng.util.Task;

/** The grids (meshes) of a 2006.2 model, by name; FDS numbers them in this order. */
public class GridList extends ARecordList<Grid>
{
	private static final long serialVersionUID = 1L;

	/** @param grids the list the grids are kept in (the model's) */
	public GridList(List<Grid> grids)
	{
		super(Grid.class, grids);
	}

	@Override
	protected String keyOf(Grid g)
	{
		return g.getName();
	}

	@Override
	public boolean canMakeUnique(Grid g)
	{
		// Any grid can be given a free name.
		return true;
	}

	/** @return the task that gives the grid a name no other grid of the list has */
	@Override
	public Task taskMakeUnique(Grid g)
	{
		return new AMakeUniqueNameTask<Grid>(getDomains(), g) {
			@Override
			protected Task taskMakeUnique(Grid grid)
			{
				// Compared by identity so the grid does not clash with itself; only a second grid
				// with the same name forces a rename.
				for (Grid other : GridList.this) {
					if (other != grid && other.getName().equals(grid.getName()))
						return grid.taskSetName(getUniqueName(GridList.this, grid.getName()));
				}
				// The name is already unique, so there is nothing to do.
				return null;
			}
		};
	}
}
