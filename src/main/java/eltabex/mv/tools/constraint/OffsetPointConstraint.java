package eltabex.mv.tools.constraint;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.picking.ISnapConstraint;

/**
 * Puts a point onto another constraint, then moves it by a fixed offset.
 */
public class OffsetPointConstraint implements ISnapConstraint {
	private final ISnapConstraint d_base;
	private final Vector3d d_offset;

	public OffsetPointConstraint(ISnapConstraint base, Vector3d offset) {
		d_base = base;
		// Copies the offset so later changes to the caller's vector do not move points.
		d_offset = new Vector3d(offset);
	}

	@Override
	public Point3d constrain(Point3d p) {
		// A null base passes the point through; a null from the base rejects it. Example: base
		// gives (1,2,0), offset (0,0,3), result (1,2,3).
		Point3d onBase = d_base != null ? d_base.constrain(p) : p;
		if (onBase == null)
			return null;
		Point3d ret = new Point3d(onBase);
		ret.add(d_offset);
		return ret;
	}
}
