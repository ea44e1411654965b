package eltabex.legacy_2012_1.thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;

/** A drag handle of 2012.1 geometry: begin, then modify for each mouse move, then end. */
public interface IHandle
{
	/** The geometry that shows the handle. */
	IGeom getGeom();

	/** What may be snapped to while dragging, or null for anything. */
	IIsectFilter getPickFilter();

	/** The constraint on the drag starting at start, or null for none. */
	ISnapConstraint getConstraint(Point3d start);

	void begin(Point3d start, ISnapConstraint constraint);

	/** The edited geometry for the mouse at p; throws when p gives no valid geometry. */
	Object modify(Point3d p) throws Exception;

	/** The final edited geometry. */
	Object end();
}
