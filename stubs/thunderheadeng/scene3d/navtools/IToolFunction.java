/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: what a cursor tool does with input. */
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/**
 * What a cursor tool does with the mouse and keys, and how it snaps.
 */
public interface IToolFunction<T extends CursorTool>
{
	/** @return the cursor to show, or null for the default */
	Cursor getCursor(T tool);

	void activate(T tool);

	void deactivate(T tool);

	void cancel(T tool);

	boolean isDrawable(T tool);

	boolean showDragGuides(T tool);

	boolean enableZoomAboutPoint(T tool);

	boolean isAltMenuAccessEnabled();

	/** @return how the tool snaps, or null for not at all */
	Pair<SnapMode, IIsectFilter> getSnapInfo(T tool);

	ISnapConstraint getSnapConstraint(T tool);

	ISnapConstraint getDefaultConstraint(T tool);

	void keyPressed(T tool, KeyEvent e);

	void keyReleased(T tool, KeyEvent e);

	void mouseEntered(T tool, MouseEvent e);

	void mouseExited(T tool, MouseEvent e);

	void mousePressed(T tool, MouseEvent e);

	void mouseReleased(T tool, MouseEvent e);

	void mouseDragged(T tool, MouseEvent e);

	void mouseMoved(T tool, MouseEvent e);

	String getStatusMessage(T tool);

	/** @return whether the function goes on animating */
	boolean animate(T tool, IAnimSession session);
}
