package eltabex.mv.tools.constraint;

import eltabex.mv.tools.IPyroTool;

import thunderheadeng.scene3d.picking.ISnapConstraint;

/**
 * Keeps points on the tool's drawing plane (the default of every tool).
 */
public class WorkingPlaneConstraintGen implements IConstraintGen {
	public static final WorkingPlaneConstraintGen INSTANCE = new WorkingPlaneConstraintGen();

	@Override
	public ISnapConstraint getConstraint(IPyroTool tool) {
		// Asked each time, so a changed plane takes effect; may be null.
		return tool.getWorkingPlaneConstraint();
	}
}
