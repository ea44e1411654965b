/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a mouse tool driven by a tool function. */
package thunderheadeng.scene3d.navtools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;

/**
 * A tool of the 3D view that hands the mouse and keys to a tool function. Before each mouse event
 * reaches the function, the point under the mouse is snapped as the function asks (picked with
 * the controller's picker, then put onto the function's constraint) and kept as {@link #getP1()}.
 * The mouse wheel zooms the camera.
 */
public class CursorTool extends Tool
{
	/** how far (in pixels) a snap may lie from the mouse */
	private static final double SNAP_TOLERANCE = 8.0;

	/** A snapped point: when, the mouse point, the 3D point, the hits it came from. */
	public static class SnapInfo
	{
		public final long time;
		public final Point2d stick;
		/** the point snapped to, before any constraint */
		public final Point3d referenceSnap;
		public final List<IsectInfo> snaps;
		/** the points given: the first is the snapped point put onto the constraint */
		public final Point3d[] pts;

		public SnapInfo(long time, Point2d stick, Point3d referenceSnap, List<IsectInfo> snaps, Point3d[] pts)
		{
			this.time = time;
			this.stick = stick;
			this.referenceSnap = referenceSnap;
			this.snaps = snaps;
			this.pts = pts;
		}
	}

	/** A ray from a point along a unit direction. */
	public static class Ray
	{
		public final Point3d begin;
		public final Vector3d dir;

		public Ray(Point3d begin, Vector3d dir)
		{
			this.begin = begin;
			this.dir = dir;
		}
	}

	/** Thrown when a point cannot be put onto a constraint. */
	public static class ConstraintException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}

	private final IToolController d_controller;
	private final IToolFunction d_func;
	private View d_view;
	private SnapInfo d_p1;
	private Point2d d_mouse;
	private int d_button = MouseEvent.NOBUTTON;
	private boolean d_dragging;
	private boolean d_consumeEvents;
	private boolean d_guidesVisible;
	private boolean d_pointerVisible;
	private final Set<Integer> d_keys = new HashSet<>();

	public CursorTool(IToolController controller, IToolFunction func)
	{
		d_controller = controller;
		d_func = func;
	}

	public IToolFunction getFunction()
	{
		return d_func;
	}

	public IToolController getController()
	{
		return d_controller;
	}

	/** @return the component the tool works on */
	@Override
	public Component getAttachedComponent()
	{
		return d_controller.getRenderComp();
	}

	/** @return the key codes held down */
	public Set<Integer> getPressedKeys()
	{
		return d_keys;
	}

	public View getView()
	{
		return d_view;
	}

	public void setView(View view)
	{
		d_view = view;
	}

	public void setGuidesVisible(boolean visible)
	{
		d_guidesVisible = visible;
	}

	public void setPointerVisible(boolean visible)
	{
		d_pointerVisible = visible;
	}

	/** @return whether a mouse button is held while the mouse moves */
	public boolean isDragging()
	{
		return d_dragging;
	}

	public boolean isDragging(int button)
	{
		return d_dragging && d_button == button;
	}

	/** Makes the current gesture belong to the function that asks, until it lets go. */
	public void setConsumeEvents(boolean consume)
	{
		d_consumeEvents = consume;
	}

	public boolean isConsumingEvents()
	{
		return d_consumeEvents;
	}

	/** @return the snapped point under the mouse, or null before the mouse is over the view */
	public SnapInfo getP1()
	{
		return d_p1;
	}

	public void repaintSurface()
	{
		getAttachedComponent().repaint();
	}

	/** @return the ray from the camera through the mouse */
	public Ray getPickRay()
	{
		return d_mouse == null ? null : getPickRay(d_mouse.x, d_mouse.y);
	}

	/** @return the ray from the camera through the screen point of a world point */
	public Ray getPickRay(Point3d world)
	{
		Point3d s = d_view.worldToScreen(world);
		return getPickRay(s.x, s.y);
	}

	private Ray getPickRay(double x, double y)
	{
		Point3d p1 = d_view.screenToWorld(new Point3d(x, y, 0));
		Point3d p2 = d_view.screenToWorld(new Point3d(x, y, 1));
		return new Ray(p1, Util3D.vectorN(p1, p2));
	}

	/** @return p put onto the constraint (p when there is none) */
	protected Point3d constrain(ISnapConstraint constraint, Point3d p) throws ConstraintException
	{
		if (constraint == null)
			return p;
		Point3d c = constraint.constrain(p);
		if (c == null)
			throw new ConstraintException();
		return c;
	}

	private void snap(MouseEvent e)
	{
		snap(e.getWhen(), new Point2d(e.getX(), e.getY()));
	}

	/** Snaps the mouse point as the function asks. */
	@SuppressWarnings("unchecked")
	private void snap(long when, Point2d mouse)
	{
		d_mouse = mouse;
		if (d_view == null)
			return;
		Pair<SnapMode, IIsectFilter> info = d_func.getSnapInfo(this);
		ISnapConstraint constraint = d_func.getSnapConstraint(this);
		if (constraint == null)
			constraint = d_func.getDefaultConstraint(this);
		List<IsectInfo> snaps = Collections.emptyList();
		GeomPicker picker = d_controller.getSnapper();
		if (info != null && info.v1 != SnapMode.NONE && picker != null)
		{
			IIsectFilter filter = info.v1 == SnapMode.ANY || info.v2 == null ? GeomPicker.ACCEPT_ALL : info.v2;
			Collection<IsectInfo> hits = picker.pick(new TaskProgress(), GeomPicker.Mode.SNAP, d_mouse, SNAP_TOLERANCE, filter);
			if (hits.isEmpty() && info.v1 == SnapMode.FILTERED_TWO_PASS)
				hits = picker.pick(new TaskProgress(), GeomPicker.Mode.SNAP, d_mouse, SNAP_TOLERANCE, GeomPicker.ACCEPT_ALL);
			snaps = new ArrayList<>(hits);
		}
		Ray ray = getPickRay();
		Point3d ref = snaps.isEmpty() ? null : snaps.get(0).isectPoint;
		Point3d p = ref;
		if (constraint != null)
			p = ref != null ? constraint.constrain(ref) : constraint.constrain(ray.begin, ray.dir);
		if (ref == null)
			ref = p;
		if (ref == null)
		{
			// on the plane through the camera's reference point, facing the camera
			Camera cam = d_view.getCamera();
			ref = Inter3D.linePlaneIntersection(ray.begin, ray.dir, new Plane3d(cam.getViewVector(), cam.getReference()), 1e-12);
			if (ref == null)
				ref = cam.getReference();
		}
		if (p == null)
			p = ref;
		d_p1 = new SnapInfo(when, d_mouse, ref, snaps, new Point3d[] {p});
	}

	private void updateCursor()
	{
		Component c = getAttachedComponent();
		Cursor cursor = d_func.getCursor(this);
		c.setCursor(cursor != null ? cursor : Cursor.getDefaultCursor());
	}

	/** Snaps where the mouse was last seen (the middle of the view before it is seen), then activates the function. */
	@Override
	public void activate()
	{
		Component c = getAttachedComponent();
		if (d_view != null)
			snap(System.currentTimeMillis(), d_mouse != null ? d_mouse : new Point2d(c.getWidth() / 2, c.getHeight() / 2));
		d_func.activate(this);
		updateCursor();
	}

	@Override
	public void deactivate()
	{
		d_func.deactivate(this);
		d_consumeEvents = false;
		d_dragging = false;
	}

	@Override
	public void cancel()
	{
		d_func.cancel(this);
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		d_keys.add(e.getKeyCode());
		d_func.keyPressed(this, e);
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		d_keys.remove(e.getKeyCode());
		d_func.keyReleased(this, e);
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		snap(e);
		d_func.mouseEntered(this, e);
		updateCursor();
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		d_func.mouseExited(this, e);
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		d_button = e.getButton();
		d_dragging = false;
		snap(e);
		d_func.mousePressed(this, e);
		updateCursor();
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		d_dragging = true;
		snap(e);
		d_func.mouseDragged(this, e);
		updateCursor();
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		snap(e);
		d_func.mouseReleased(this, e);
		d_dragging = false;
		d_button = MouseEvent.NOBUTTON;
		updateCursor();
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		snap(e);
		d_func.mouseMoved(this, e);
		updateCursor();
	}

	/** Zooms the camera: each notch away from the user zooms in by a tenth. */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		if (d_view == null)
			return;
		d_view.getCamera().zoom(Math.pow(1.1, -e.getPreciseWheelRotation()));
		repaintSurface();
	}
}
