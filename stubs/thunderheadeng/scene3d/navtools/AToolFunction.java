/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a tool function doing nothing by default. */
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/**
 * A tool function that ignores everything; subclasses override what they handle.
 */
public abstract class AToolFunction<T extends CursorTool> implements IToolFunction<T>
{
	public Cursor getCursor(T tool)
	{
		return null;
	}

	public void activate(T tool)
	{
	}

	public void deactivate(T tool)
	{
	}

	public void cancel(T tool)
	{
	}

	public boolean isDrawable(T tool)
	{
		return true;
	}

	public boolean showDragGuides(T tool)
	{
		return false;
	}

	public boolean enableZoomAboutPoint(T tool)
	{
		return true;
	}

	public boolean isAltMenuAccessEnabled()
	{
		return true;
	}

	public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool)
	{
		return null;
	}

	public ISnapConstraint getSnapConstraint(T tool)
	{
		return null;
	}

	public ISnapConstraint getDefaultConstraint(T tool)
	{
		return null;
	}

	public void keyPressed(T tool, KeyEvent e)
	{
	}

	public void keyReleased(T tool, KeyEvent e)
	{
	}

	public void mouseEntered(T tool, MouseEvent e)
	{
	}

	public void mouseExited(T tool, MouseEvent e)
	{
	}

	public void mousePressed(T tool, MouseEvent e)
	{
	}

	public void mouseReleased(T tool, MouseEvent e)
	{
	}

	public void mouseDragged(T tool, MouseEvent e)
	{
	}

	public void mouseMoved(T tool, MouseEvent e)
	{
	}

	public String getStatusMessage(T tool)
	{
		return null;
	}

	public boolean animate(T tool, IAnimSession session)
	{
		return false;
	}
}
