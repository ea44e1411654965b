package eltabex.gui.grid;

import eltabex.domain.Grid;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;

/**
 * One way of dividing the bounds of a mesh into cells, shown as a tab of the {@link GridPanel}.
 */
public interface GridCreator
{
	guiPanel getPanel();

	String getPanelName();

	/** Shows the divisions of the grid; null clears them. */
	void setValues(Grid g);

	boolean validateData(boolean warn, boolean focus);

	/** @return a mesh over the bounds, divided as the panel says */
	Grid createGrid(UnitPoint3D min, UnitPoint3D max);
}
