/* Stand-in for the thunderheadeng geometry kernel: a handle the user drags to edit geometry. */
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/** A drag handle: begin, then modify for each mouse move, then end. */
public interface IHandle
{
	/** The geometry that shows the handle. */
	IGeomNode getGeom();

	/** How to snap while dragging, or null for the default. */
	Pair<SnapMode, IIsectFilter> getPickFilter();

	/** The constraint on the drag starting at start, or null for none. */
	ISnapConstraint getConstraint(Point3d start);

	void begin(Point3d start, ISnapConstraint constraint);

	/** The edited geometry for the mouse at p; throws when p gives no valid geometry. */
	Object modify(Point3d p) throws Exception;

	/** The final edited geometry. */
	Object end();
}
