package eltabex.gui;

import thunderheadeng.gui.GridBagHelper;

/**
 * A panel part that lays out its own rows in a form built with a {@link GridBagHelper}.
 */
public interface IGridBagAdder
{
	/**
	 * Adds this part's rows to the form through gb.
	 */
	void add(GridBagHelper gb);
}
