package eltabex.mv.tools.constraint;

import eltabex.mv.tools.IPyroTool;

import thunderheadeng.scene3d.picking.ISnapConstraint;

/**
 * Makes the constraint that a tool puts on its snapped points.
 */
public interface IConstraintGen {
	/** @return the constraint for the tool's next point, or null to leave points free */
	ISnapConstraint getConstraint(IPyroTool tool);
}
