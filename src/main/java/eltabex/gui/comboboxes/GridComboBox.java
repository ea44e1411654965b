package eltabex.gui.comboboxes;

import eltabex.domain.Grid;
import eltabex.domain.GridList;

/**
 * Chooses one of the model's meshes.
 */
public class GridComboBox extends PyroComboBox<Grid>
{
	/**
	 * No entry for none, and nothing is selected at first.
	 */
	public GridComboBox(GridList mgr)
	{
		super(mgr, Grid.class);
	}

	/**
	 * @param sel the mesh selected first
	 * @param nullName when not null, the name of a first entry for none
	 */
	public GridComboBox(GridList mgr, Grid sel, String nullName)
	{
		super(mgr, Grid.class, sel, nullName);
	}
}
