package eltabex.mv.tools;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.geom.Geometry;
import eltabex.gui.MenuBuilder;
import eltabex.mv.ModelView;
import eltabex.mv.gui.ValueEditorUtil;
import eltabex.mv.tools.constraint.IConstraintGen;
import eltabex.mv.tools.constraint.WorkingPlaneConstraintGen;
import eltabex.mv.tools.popupmenu.IPopupMenuBuilder;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.HoverWindow;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;

/**
 * Base of the model view's mouse tools: keeps the clicked points, the draw properties, the snap
 * settings and constraint, the context menu, the toggle (CTRL) and the value editor in which the
 * user types the next point.
 */
public abstract class APyroTool extends CursorTool implements IPyroTool, MouseHistory.IListener, ValueEditor.IListener {
	private final IToolController d_controller;
	private final DrawProps d_props;
	private final MouseHistory d_clickHistory = new MouseHistory();
	private final List<IToggleListener> d_toggleListeners = new ArrayList<>();
	private IPopupMenuBuilder d_menuBuilder = null;
	private IConstraintGen d_constraintGen = WorkingPlaneConstraintGen.INSTANCE;
	/**
	 * setSnapInfo replaces the mode and the filter together.
	 */
	private Pair<SnapMode, IIsectFilter> d_snapInfo = new Pair<>(SnapMode.FILTERED_ONE_PASS, new DefaultFilter());
	private ValueEditor d_valueEditor = null;
	private HoverWindow d_editorWindow = null;
	/**
	 * Nesting depth of pauseRepaint. While it is above zero, repaint requests are held in
	 * d_repaintPending.
	 */
	private int d_repaintPauses = 0;
	private boolean d_repaintPending = false;

	public APyroTool(IToolController controller, DrawProps props) {
		this(controller, props, new ToolFunc<APyroTool>());
	}

	public APyroTool(IToolController controller, DrawProps props, IToolFunction inputFunc) {
		super(controller, inputFunc);
		d_controller = controller;
		d_props = props;
		// The tool hears each new point first; the listener below comes second.
		d_clickHistory.addListener(this);
		// Runs after the tool's own pointAdded, so the editor follows the new point.
		d_clickHistory.addListener((history, point) -> updateEditorState(true));
	}

	@Override
	public DrawProps getProps() {
		return d_props;
	}

	public IToolController getModelView() {
		return d_controller;
	}

	public MouseHistory getClickHistory() {
		return d_clickHistory;
	}

	@Override
	public Point3d getAngledSnapBasis() {
		return null;
	}

	//
	// snapping
	//

	public void setSnapInfo(SnapMode mode, IIsectFilter filter) {
		d_snapInfo = new Pair<>(mode, filter);
	}

	protected Pair<SnapMode, IIsectFilter> getSnapInfo() {
		return d_snapInfo;
	}

	@Override
	public IConstraintGen getConstraintGen() {
		return d_constraintGen;
	}

	@Override
	public void setConstraintGen(IConstraintGen gen) {
		d_constraintGen = gen;
	}

	/**
	 * @return the constraint of the tool's next point, or null when points stay where they snap
	 */
	public ISnapConstraint getSnapConstraint() {
		// A null generator means no constraint.
		return d_constraintGen != null ? d_constraintGen.getConstraint(this) : null;
	}

	@Override
	public ISnapConstraint getWorkingPlaneConstraint() {
		if (!getSnapToWorkingPlane())
			return null;
		Plane3d plane = getWorkingPlane();
		return plane != null ? new PlanarConstraint(plane) : null;
	}

	/**
	 * @return whether clicked points are put onto the working plane
	 */
	protected boolean getSnapToWorkingPlane() {
		return true;
	}

	/**
	 * The plane the tool draws on: in a parallel view the axis plane facing the viewer, otherwise
	 * the horizontal plane; both pass through the drawing height (LOCATION).
	 */
	protected Plane3d getWorkingPlane() {
		// The drawing height in LU; for example, a LOCATION of 2.5 gives a plane through z = 2.5.
		double z = d_props.get(DrawProps.LOCATION).getValue(Geometry.LU);
		Point3d origin = new Point3d(0., 0., z);
		View view = getView();
		if (view != null && view.getCamera() instanceof OrthoCamera) {
			Vector3d toViewer = new Vector3d(view.getCamera().getViewVector());
			toViewer.negate();
			// getClosestAxis gives an axis without a sign; the sign of toViewer on that axis sets
			// which way the normal points.
			int axis = Util3D.getClosestAxis(toViewer);
			Vector3d normal = Geometry.Axis.values()[axis].toVec();
			double[] dir = new double[3];
			toViewer.get(dir);
			if (dir[axis] < 0)
				normal.negate();
			return new Plane3d(normal, origin);
		}
		// In a perspective view the plane is horizontal, whatever the view direction.
		return new Plane3d(new Vector3d(0., 0., 1.), origin);
	}

	//
	// context menu and toggle
	//

	@Override
	public void setMenuBuilder(IPopupMenuBuilder builder) {
		d_menuBuilder = builder;
	}

	/**
	 * Adds the tool's entries to its context menu; subclasses add theirs and call this.
	 */
	protected void addContextMenuActions(MenuBuilder bld) {
		if (d_menuBuilder != null)
			d_menuBuilder.buildMenu(this, bld);
	}

	protected void showContextMenu(MouseEvent e) {
		MenuBuilder bld = new MenuBuilder();
		addContextMenuActions(bld);
		JPopupMenu menu = bld.buildPopupMenu();
		// An empty menu is never shown.
		if (menu.getComponentCount() > 0)
			menu.show(e.getComponent(), e.getX(), e.getY());
	}

	@Override
	public void addToggleListener(IToggleListener listener) {
		d_toggleListeners.add(listener);
	}

	protected void fireToggled() {
		// Iterates over a copy, so a listener may add listeners while being notified.
		for (IToggleListener l : new ArrayList<>(d_toggleListeners))
			l.toolToggled(this);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// The base class handles the key first.
		super.keyPressed(e);
		switch (e.getKeyCode()) {
		case KeyEvent.VK_CONTROL:
			fireToggled();
			updateStatusMessage();
			repaintSurface();
			break;
		case KeyEvent.VK_ESCAPE:
			cancel();
			break;
		default:
			char c = e.getKeyChar();
			// A digit, '-' or '.' opens the editor with that character as its first text, so
			// typing a number starts entry at once.
			if (Character.isDigit(c) || c == '-' || c == '.')
				showValueEditor(String.valueOf(c));
			break;
		}
	}

	//
	// repainting
	//

	protected void pauseRepaint() {
		++d_repaintPauses;
	}

	protected void resumeRepaint() {
		resumeRepaint(false);
	}

	/**
	 * Ends a pause of repainting and repaints if anything asked for it.
	 *
	 * @param updateSnap whether the hover point is taken again from the current snap
	 */
	protected void resumeRepaint(boolean updateSnap) {
		// Extra resumes never drive the count below zero.
		if (d_repaintPauses > 0)
			--d_repaintPauses;
		// With nested pauses, only the outermost resume repaints.
		if (d_repaintPauses > 0)
			return;
		// Re-adding P1 uncommitted refreshes the hover point from the current snap.
		if (updateSnap && getP1() != null)
			d_clickHistory.addPoint(getP1(), false);
		if (d_repaintPending || updateSnap) {
			d_repaintPending = false;
			repaintSurface();
		}
	}

	@Override
	public void repaintSurface() {
		// Held until the last resume.
		if (d_repaintPauses > 0)
			d_repaintPending = true;
		else
			super.repaintSurface();
	}

	//
	// life cycle
	//

	@Override
	public void activate() {
		super.activate();
		updateEditorState(true);
		updateStatusMessage();
	}

	@Override
	public void deactivate() {
		// The editor is hidden and the points cleared before the base class deactivates.
		hideValueEditor();
		d_clickHistory.clear();
		super.deactivate();
	}

	/**
	 * Forgets the points drawn so far.
	 */
	public void reset() {
		d_clickHistory.clear();
		hideValueEditor();
		updateEditorState(true);
	}

	@Override
	public void finish() {
		// The points are cleared before updateEditorState, which then asks for LOCATION again.
		d_clickHistory.clear();
		hideValueEditor();
		updateEditorState(true);
		updateStatusMessage();
		super.finish();
	}

	@Override
	public void cancel() {
		// Same order as finish: clear, hide, reset the editor, then let the base class cancel.
		d_clickHistory.clear();
		hideValueEditor();
		updateEditorState(true);
		updateStatusMessage();
		super.cancel();
	}

	//
	// status
	//

	/**
	 * @return the text the status bar shows while the tool is active
	 */
	protected String getStatusMessage() {
		return "";
	}

	protected void updateStatusMessage() {
		if (d_controller instanceof ModelView)
			((ModelView) d_controller).getStatusMessage().setText(getStatusMessage());
	}

	/**
	 * @return the length (in LU) in the user's length unit
	 */
	protected String toString(double length) {
		Unit u = d_controller.getLengthUnits()[1];
		return Global.format(new UnitDouble(length, Geometry.LU).getValue(u), u);
	}

	/**
	 * @return the point (in LU) in the user's length unit
	 */
	protected String toString(Point3d p) {
		Unit u = d_controller.getLengthUnits()[1];
		return String.format("(%s, %s, %s) %s", Global.format(UnitDouble.convert(p.x, Geometry.LU, u)),
				Global.format(UnitDouble.convert(p.y, Geometry.LU, u)),
				Global.format(UnitDouble.convert(p.z, Geometry.LU, u)), u);
	}

	//
	// value editor
	//

	protected ValueEditor getValueEditor() {
		// Created on first use; initValueEditor runs once, before this tool starts listening.
		if (d_valueEditor == null) {
			d_valueEditor = new ValueEditor();
			initValueEditor(d_valueEditor);
			d_valueEditor.addListener(this);
		}
		return d_valueEditor;
	}

	/**
	 * Adds the value types the user can type for this tool (none by default).
	 */
	protected void initValueEditor(ValueEditor edit) {
	}

	/**
	 * Shows the value editor by the view, starting with the given text.
	 */
	protected void showValueEditor(String text) {
		ValueEditor edit = getValueEditor();
		// A tool that adds no value types never shows the editor, and the keys typed are dropped.
		if (edit.getCurrentValueType() == null)
			return;
		// The window is made once and reused; it is attached again on each show.
		if (d_editorWindow == null) {
			d_editorWindow = new HoverWindow(getAttachedComponent());
			d_editorWindow.getContentPane().add(edit);
		}
		d_editorWindow.attach();
		d_editorWindow.pack();
		d_editorWindow.setVisible(true);
		edit.beginEdit(text);
	}

	protected void hideValueEditor() {
		if (d_editorWindow != null) {
			d_editorWindow.setVisible(false);
			d_editorWindow.detach();
		}
	}

	/**
	 * Adds the typed point to the clicked points.
	 */
	@Override
	public void valueEditorChanged(ValueEditor source, boolean committed) {
		Point3d p = getEditorPoint(source.getCurrentValueType(), source.getValue());
		if (p != null) {
			// A null snap drops the typed point.
			CursorTool.SnapInfo snap = nextEditorPoint(p);
			if (snap != null)
				d_clickHistory.addPoint(snap, committed);
		}
		// Uncommitted values keep the editor open, so the point follows the typing.
		if (committed)
			hideValueEditor();
		// false, so the text being typed is not overwritten with the hover point.
		updateEditorState(false);
	}

	/**
	 * @return the snap of a point typed into the value editor
	 */
	protected CursorTool.SnapInfo nextEditorPoint(Point3d epos) {
		// stick stays (0, 0) when there is no view.
		Point2d stick = new Point2d();
		if (getView() != null) {
			Point3d screen = getView().worldToScreen(epos);
			stick.set(screen.x, screen.y);
		}
		// Stamped with the current time, with no hits; epos is the only candidate point.
		return new CursorTool.SnapInfo(System.currentTimeMillis(), stick, epos, Collections.<IsectInfo>emptyList(),
				new Point3d[] {epos});
	}

	/**
	 * Chooses what the value editor asks for: the first point until one is clicked, then the next
	 * point.
	 *
	 * @param currentValueOnly whether the editor shows the point under the mouse
	 */
	protected void updateEditorState(boolean currentValueOnly) {
		ValueEditor edit = getValueEditor();
		String type = edit.getCurrentValueType();
		// Before the first committed point, LOCATION is asked for when offered; otherwise the type
		// is left as it is.
		if (d_clickHistory.committedSize() == 0) {
			if (edit.hasChoice(ValueEditorUtil.LOCATION))
				edit.setValueType(type = ValueEditorUtil.LOCATION);
		} else if (type == null || ValueEditorUtil.LOCATION.equals(type)) {
			// After the first point, a switch away from LOCATION takes OFFSET first, then
			// DIMENSIONS, then POINT. A type chosen later by the user stays.
			for (String next : new String[] {ValueEditorUtil.OFFSET, ValueEditorUtil.DIMENSIONS, ValueEditorUtil.POINT}) {
				if (edit.hasChoice(next)) {
					edit.setValueType(type = next);
					break;
				}
			}
		}
		boolean editing = d_editorWindow != null && d_editorWindow.isVisible();
		// While the editor window is visible, its field is not overwritten.
		if (currentValueOnly && !editing && type != null && !d_clickHistory.getHistory().isEmpty()) {
			Point3d p = new Point3d(d_clickHistory.getHistory().getLast().p);
			Point3d base = getEditorBase(type);
			if (base != null)
				p.sub(base);
			// A relative type with no base shows nothing, keeping the old value. For example, with
			// OFFSET, a last committed point of (1, 2, 0) and a hover point of (4, 6, 0) show (3,
			// 4, 0).
			if (base != null || !ValueEditorUtil.isRelative(type)) {
				UnitPoint3D up = new UnitPoint3D(p, Geometry.LU);
				edit.setValue(new UnitDouble[] {up.xu(), up.yu(), up.zu()});
			}
		}
	}

	private Point3d getEditorPoint(String type, Object value) {
		// Needs at least three values; any beyond three are ignored.
		if (!(value instanceof UnitDouble[]) || ((UnitDouble[]) value).length < 3)
			return null;
		Point3d p = new UnitPoint3D((UnitDouble[]) value).getPoint3dValue(Geometry.LU);
		if (!ValueEditorUtil.isRelative(type))
			return p;
		Point3d base = getEditorBase(type);
		// A relative value with no committed point gives no point.
		if (base == null)
			return null;
		p.add(base);
		return p;
	}

	/**
	 * @return the point a relative value is measured from: the first clicked point for dimensions,
	 *         the last one for offsets, null for absolute values
	 */
	private Point3d getEditorBase(String type) {
		if (ValueEditorUtil.DIMENSIONS.equals(type)) {
			List<Point3d> pts = d_clickHistory.getCommittedPoints();
			// Dimensions are measured from the first committed point; none gives null.
			return pts.isEmpty() ? null : pts.get(0);
		}
		// Offsets are measured from the last committed point, which may be null.
		if (ValueEditorUtil.OFFSET.equals(type))
			return d_clickHistory.getLastCommitted();
		return null;
	}

	/**
	 * The tool function of a drawing tool: it feeds the clicked points to the tool's click history
	 * (a press commits a point; a drag moves an uncommitted point and its release commits it), opens
	 * the context menu on a right click, and answers snapping and status from the tool.
	 */
	public static class ToolFunc<T extends APyroTool> extends AToolFunction<T> {
		/** whether the last press added a point that a drag may move */
		private boolean d_pressed = false;
		/**
		 * Whether a drag moved the pressed point, so that the release must commit it.
		 */
		private boolean d_dragged = false;

		@Override
		public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) {
			return tool.getSnapInfo();
		}

		@Override
		public ISnapConstraint getSnapConstraint(T tool) {
			return tool.getSnapConstraint();
		}

		/**
		 * The default constraint is the same as the snap constraint.
		 */
		@Override
		public ISnapConstraint getDefaultConstraint(T tool) {
			return tool.getSnapConstraint();
		}

		@Override
		public String getStatusMessage(T tool) {
			return tool.getStatusMessage();
		}

		@Override
		public void mouseMoved(T tool, MouseEvent e) {
			// The hover point is added uncommitted, so it never counts as a click.
			if (tool.getP1() != null)
				tool.getClickHistory().addPoint(tool.getP1(), false, false);
			tool.updateStatusMessage();
		}

		@Override
		public void mousePressed(T tool, MouseEvent e) {
			// Both flags are reset on every press, of any button.
			d_dragged = false;
			d_pressed = false;
			if (e.getButton() == MouseEvent.BUTTON1 && tool.getP1() != null) {
				tool.getClickHistory().addPoint(tool.getP1(), true, false);
				// A tool that finished on this press has cleared its points; a drag then adds none.
				d_pressed = tool.getClickHistory().committedSize() > 0;
			}
		}

		@Override
		public void mouseDragged(T tool, MouseEvent e) {
			// Only left-button drags that follow a press which left points move the point.
			if (!d_pressed || !tool.isDragging(MouseEvent.BUTTON1) || tool.getP1() == null)
				return;
			d_dragged = true;
			tool.getClickHistory().addPoint(tool.getP1(), false, true);
		}

		@Override
		public void mouseReleased(T tool, MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				// The release commits the dragged point; a press with no drag was already
				// committed.
				if (d_dragged && tool.getP1() != null)
					tool.getClickHistory().addPoint(tool.getP1(), true, true);
			} else if (e.getButton() == MouseEvent.BUTTON3) {
				// The right button opens the context menu on release.
				tool.showContextMenu(e);
			}
			d_pressed = false;
			d_dragged = false;
		}
	}
}
