/*
 * Shared stateless generator; a tool given it gets a null constraint, which leaves its points
 * free.
 */
package eltabex.mv.tools.constraint;

import eltabex.mv.tools.IPyroTool;

import thunderheadeng.scene3d.picking.ISnapConstraint;

/**
 * Leaves points where they snap.
 */
public class NoConstraintGen implements IConstraintGen {
	public static final NoConstraintGen INSTANCE = new NoConstraintGen();

	@Override
	public ISnapConstraint getConstraint(IPyroTool tool) {
		return null;
	}
}
