package eltabex.mv.tools;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.navtools.CursorTool;

/**
 * A tool function that offers angle snaps around a point of its own.
 */
public interface IPyroFunc {
	/** @return the point that angle snaps turn around, or null for none */
	Point3d getAngledSnapBasis(CursorTool tool);
}
