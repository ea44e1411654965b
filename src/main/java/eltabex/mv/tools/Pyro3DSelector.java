/*
 * Passes the picked objects of a single or a box selection straight to the selection logic
 * together with the mouse event.
 */
package eltabex.mv.tools;

import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.gui.MouseSelectionLogic;

import thunderheadeng.scene3d.navtools.SelectionFunc;

/**
 * Hands the objects picked in the 3D view to the model's selection logic.
 */
public class Pyro3DSelector implements SelectionFunc.ISelector {
	private final MouseSelectionLogic d_logic;

	public Pyro3DSelector(MouseSelectionLogic logic) {
		d_logic = logic;
	}

	@Override
	public void selectSingle(MouseEvent e, List<Object> hits) {
		// Both methods pass an empty Integer list next to the hits, so only the event and the hits
		// carry data.
		d_logic.handleSelectionSingle(e, Collections.<Integer>emptyList(), hits);
	}

	@Override
	public void selectMultiple(MouseEvent e, Collection<Object> hits) {
		d_logic.handleSelectionMultiple(e, Collections.<Integer>emptyList(), hits);
	}
}
