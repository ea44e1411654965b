/*
 * Hover, press, drag and release drive one handle drag: mouseMoved highlights the handle under the
 * mouse, mousePressed starts the manipulator manager and records the start point and the handle's
 * constraint, mouseDragged feeds the tool's snapped point to the manager, and the left-button
 * release commits. d_start and d_constraint are set only between a press on a handle and endManip,
 * which every end of a drag (release, cancel, deactivate) goes through. While a drag runs, the
 * snap filter, the snap constraint and the angle-snap basis all come from this drag state.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.domain.geom.GenericGeomSrc;
import eltabex.mv.ModelView;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;

/**
 * The handle function of the Select/Manipulate tool: pressing the left button on a handle of the
 * selected object drags the handle through the manipulator manager, and releasing it changes the
 * model. A line from the start of the drag to the mouse is drawn into the tool scene.
 */
public class ManipFunc extends AToolFunction<CursorTool> implements IPyroFunc {
	/** how far (in pixels) the mouse may be from a handle to grab it */
	private static final double PICK_TOLERANCE = 5.0;

	private final ManipMgr d_manipMgr;
	private final GeomPicker d_picker;
	private final ModelScene d_toolScene;
	private final GeomDisplay d_dragDisp;
	/**
	 * Point where the drag began; non-null only during a drag, and used as the angle-snap basis.
	 */
	private Point3d d_start = null;
	private ISnapConstraint d_constraint = null;

	public ManipFunc(ModelView mv, ManipMgr manipMgr, GeomPicker picker, ModelScene toolScene) {
		d_manipMgr = manipMgr;
		d_picker = picker;
		d_toolScene = toolScene;
		// The display starts with empty geometry; updateDragDisplay swaps in new geometry on each
		// call.
		d_dragDisp = new GeomDisplay(mv.getDrawProps(),
				new GenericGeomSrc("", DisplayGeom.EMPTY.node, DisplayGeom.EMPTY.props));
	}

	/**
	 * @return the nearest hit under the mouse if it is a handle, else null
	 */
	private IsectInfo pickHandle(MouseEvent e) {
		// With no handles shown there is nothing to grab, so picking is skipped.
		if (d_manipMgr.getCurrentHandles().isEmpty())
			return null;
		for (IsectInfo hit : d_picker.pick(new TaskProgress(), GeomPicker.Mode.PICK, new Point2d(e.getX(), e.getY()),
				PICK_TOLERANCE)) {
			// Only the first hit the picker returns decides: if it is not a handle, the result is
			// null, even when a handle lies behind it.
			return hit.obj instanceof IHandle ? hit : null;
		}
		return null;
	}

	private void updateDragDisplay(Point3d end) {
		List<IGeom> geoms = new ArrayList<>();
		// A null end, as on the press, leaves the group empty, so no line is drawn until the first
		// drag.
		if (d_start != null && end != null)
			geoms.add(new LineSeg(d_start, end));
		GenericGeomSrc src = (GenericGeomSrc) d_dragDisp.getSource();
		src.setGeom(GeomNodeUtil.newNode(new GeomGroup(geoms)));
		src.setDisplayProps(new UniformProps(new IPrimProps.Edge(Color.RED, 2, IPrimProps.DEF_STIPPLE, 0)));
		d_dragDisp.update();
	}

	private void endManip(CursorTool tool, boolean commit) {
		// Removes the line and clears the drag state before ending the manipulation, so the state
		// is already cleared when the manager ends the drag with the commit flag; it then releases
		// events to the tool's other functions.
		d_toolScene.removeObjects(new IDisplayable[] {d_dragDisp});
		d_start = null;
		d_constraint = null;
		tool.setConsumeEvents(false);
		d_manipMgr.end(commit);
		tool.repaintSurface();
	}

	@Override
	public Cursor getCursor(CursorTool tool) {
		// Shows the move cursor whenever a handle is hovered or being dragged.
		return d_manipMgr.getSelectedHandle() != null ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : null;
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
		// Reads the selected handle only while manipulating, when begin has set it; otherwise it
		// returns null.
		return d_manipMgr.isManipulating() ? d_manipMgr.getSelectedHandle().getPickFilter() : null;
	}

	@Override
	public ISnapConstraint getSnapConstraint(CursorTool tool) {
		return d_constraint;
	}

	@Override
	public Point3d getAngledSnapBasis(CursorTool tool) {
		return d_start;
	}

	@Override
	public void mouseMoved(CursorTool tool, MouseEvent e) {
		// During a drag, hovering must not change the handle being moved.
		if (d_manipMgr.isManipulating())
			return;
		IsectInfo hit = pickHandle(e);
		IHandle handle = hit != null ? (IHandle) hit.obj : null;
		// Repaints only when the hovered handle changes, not on every mouse move.
		if (handle != d_manipMgr.getSelectedHandle()) {
			d_manipMgr.setSelectedHandle(handle);
			tool.repaintSurface();
		}
	}

	@Override
	public void mousePressed(CursorTool tool, MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1 || d_manipMgr.isManipulating())
			return;
		IsectInfo hit = pickHandle(e);
		if (hit == null)
			return;
		IHandle handle = (IHandle) hit.obj;
		d_manipMgr.setSelectedHandle(handle);
		d_start = new Point3d(hit.isectPoint);
		// The constraint depends on where the handle was grabbed and is kept until endManip.
		d_constraint = handle.getConstraint(d_start);
		// Other functions of the tool (selection, navigation) must not see this drag.
		tool.setConsumeEvents(true);
		d_manipMgr.begin(handle, d_start);
		updateDragDisplay(null);
		d_toolScene.addObjects(new IDisplayable[] {d_dragDisp});
	}

	@Override
	public void mouseDragged(CursorTool tool, MouseEvent e) {
		if (!d_manipMgr.isManipulating() || tool.getP1() == null)
			return;
		// The first snapped point of the tool's current snap drives the handle.
		Point3d p = tool.getP1().pts[0];
		d_manipMgr.modify(p);
		updateDragDisplay(p);
		tool.repaintSurface();
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1 && d_manipMgr.isManipulating())
			endManip(tool, true);
	}

	@Override
	public void cancel(CursorTool tool) {
		// Ends a running drag without committing, leaving the model unchanged.
		if (d_manipMgr.isManipulating())
			endManip(tool, false);
	}

	@Override
	public void deactivate(CursorTool tool) {
		cancel(tool);
		// Also clears the hover selection, so no handle stays highlighted after the tool is
		// switched.
		d_manipMgr.setSelectedHandle(null);
	}
}
