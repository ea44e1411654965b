/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the zoom navigation. */
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

import thunderheadeng.gui.guiUtil;

/**
 * Zoom navigation: dragging the mouse up zooms in, down zooms out.
 */
public class ZoomFunc extends AToolFunction<CursorTool>
{
	public static final Icon ICON = guiUtil.loadTeciIcon("zoom16.png");

	private int d_lastY = Integer.MIN_VALUE;

	@Override
	public boolean isDrawable(CursorTool tool)
	{
		return false;
	}

	@Override
	public void mousePressed(CursorTool tool, MouseEvent e)
	{
		d_lastY = e.getY();
	}

	@Override
	public void mouseDragged(CursorTool tool, MouseEvent e)
	{
		if (d_lastY == Integer.MIN_VALUE)
			d_lastY = e.getY();
		tool.getView().getCamera().zoom(Math.pow(1.01, d_lastY - e.getY()));
		d_lastY = e.getY();
		tool.repaintSurface();
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e)
	{
		d_lastY = Integer.MIN_VALUE;
	}
}
