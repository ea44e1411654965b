/*
 * Forwards every IToolFunction call to one delegate from a fixed array, chosen by an index, so one
 * tool can switch between behaviors by calling setCurrentFunc. Queries such as cursor, snap
 * settings and status text are answered by whichever delegate is current at the time of the call,
 * so they follow a switch right away. Switching only changes the index: no deactivate or activate
 * is sent to the old or new delegate, so callers needing those hooks must issue them.
 */
package eltabex.mv.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/**
 * Adaptor class that provides default implementations for all IToolFunc methods that attempt to forward each
 * method to a "current" IToolFunc. Subclasses may override those methods to avoid forwarding as needed.
 */
public class SwitchingToolFunc<T extends CursorTool> implements IToolFunction<T> {
	/**
	 * Delegates in the order passed to the constructor; the array is kept as given.
	 */
	private final IToolFunction<T> d_tools[];
	/**
	 * Must stay within the array bounds; neither the constructor nor setCurrentFunc checks it.
	 */
	private int d_index;

	public SwitchingToolFunc(int initialIndex, IToolFunction<T> ... tools) {
		d_tools = tools;
		d_index = initialIndex;
	}

	public IToolFunction<T> getCurrentFunc() {
		// An out-of-range index shows up here, as an ArrayIndexOutOfBoundsException on the next
		// forwarded call, not when it was set.
		return d_tools[d_index];
	}

	public void setCurrentFunc(int index) {
		d_index = index;
	}

	// default impls just call on method of current functor:

	@Override
	public Cursor getCursor(T tool) {
		return getCurrentFunc().getCursor(tool);
	}

	@Override
	public void activate(T tool) {
		// Only the current delegate is activated; the others receive no call.
		getCurrentFunc().activate(tool);
	}

	@Override
	public void deactivate(T tool) {
		getCurrentFunc().deactivate(tool);
	}

	@Override
	public void cancel(T tool) {
		getCurrentFunc().cancel(tool);
	}

	@Override
	public boolean isDrawable(T tool) {
		// Every answer below is re-read from the current delegate on each call, never cached.
		return getCurrentFunc().isDrawable(tool);
	}

	@Override
	public boolean showDragGuides(T tool) {
		return getCurrentFunc().showDragGuides(tool);
	}

	@Override
	public boolean enableZoomAboutPoint(T tool) {
		return getCurrentFunc().enableZoomAboutPoint(tool);
	}

	@Override
	public boolean isAltMenuAccessEnabled() {
		return getCurrentFunc().isAltMenuAccessEnabled();
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) {
		return getCurrentFunc().getSnapInfo(tool);
	}

	@Override
	public ISnapConstraint getSnapConstraint(T tool) {
		return getCurrentFunc().getSnapConstraint(tool);
	}

	@Override
	public ISnapConstraint getDefaultConstraint(T tool) {
		return getCurrentFunc().getDefaultConstraint(tool);
	}

	@Override
	public void keyPressed(T tool, KeyEvent e) {
		getCurrentFunc().keyPressed(tool, e);
	}

	@Override
	public void keyReleased(T tool, KeyEvent e) {
		getCurrentFunc().keyReleased(tool, e);
	}

	@Override
	public void mouseEntered(T tool, MouseEvent e) {
		getCurrentFunc().mouseEntered(tool, e);
	}

	@Override
	public void mouseExited(T tool, MouseEvent e) {
		getCurrentFunc().mouseExited(tool, e);
	}

	@Override
	public void mousePressed(T tool, MouseEvent e) {
		getCurrentFunc().mousePressed(tool, e);
	}

	@Override
	public void mouseReleased(T tool, MouseEvent e) {
		getCurrentFunc().mouseReleased(tool, e);
	}

	@Override
	public void mouseDragged(T tool, MouseEvent e) {
		getCurrentFunc().mouseDragged(tool, e);
	}

	@Override
	public void mouseMoved(T tool, MouseEvent e) {
		getCurrentFunc().mouseMoved(tool, e);
	}

	@Override
	public String getStatusMessage(T tool) {
		return getCurrentFunc().getStatusMessage(tool);
	}

	/**
	 * The delegate's return value is passed back unchanged.
	 */
	@Override
	public boolean animate(T tool, IAnimSession session) {
		return getCurrentFunc().animate(tool, session);
	}
}
