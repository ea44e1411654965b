package eltabex.mv.tools;

import javax.vecmath.Point3d;

import eltabex.mv.tools.constraint.IConstraintGen;
import eltabex.mv.tools.popupmenu.IPopupMenuBuilder;

import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.picking.ISnapConstraint;

/**
 * A mouse tool of the model view that works with draw properties, a context menu, a snap
 * constraint and a toggle (the CTRL key).
 */
public interface IPyroTool {
	DrawProps getProps();

	View getView();

	/** @return the point that angle snaps turn around, or null for none */
	Point3d getAngledSnapBasis();

	/**
	 * The builder supplies the tool's own context menu entries each time it is asked.
	 */
	void setMenuBuilder(IPopupMenuBuilder builder);

	IConstraintGen getConstraintGen();

	/**
	 * Changes the constraint given to the tool's next points; the constraint menu calls this from
	 * its entries and on toggle.
	 */
	void setConstraintGen(IConstraintGen gen);

	/** @return the constraint that keeps clicks on the tool's drawing plane, or null */
	ISnapConstraint getWorkingPlaneConstraint();

	/**
	 * Listeners hear every CTRL toggle.
	 */
	void addToggleListener(IToggleListener listener);
}
