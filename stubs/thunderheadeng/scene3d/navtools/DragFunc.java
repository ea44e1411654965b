/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the pan navigation. */
package thunderheadeng.scene3d.navtools;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.nativebuffered.Camera;

/**
 * Pan navigation: dragging the mouse moves the camera and its reference point across the view, so
 * that the scene follows the mouse.
 */
public class DragFunc extends AToolFunction<CursorTool>
{
	public static final Icon ICON = guiUtil.loadTeciIcon("drag16.png");

	private Point d_last;

	@Override
	public boolean isDrawable(CursorTool tool)
	{
		return false;
	}

	@Override
	public void mousePressed(CursorTool tool, MouseEvent e)
	{
		d_last = e.getPoint();
	}

	@Override
	public void mouseDragged(CursorTool tool, MouseEvent e)
	{
		if (d_last == null)
			d_last = e.getPoint();
		Camera cam = tool.getView().getCamera();
		double s = worldPerPixel(cam, tool.getView().getSurface());
		cam.translateEye(-(e.getX() - d_last.x) * s, (e.getY() - d_last.y) * s, 0, true);
		d_last = e.getPoint();
		tool.repaintSurface();
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e)
	{
		d_last = null;
	}

	/** The size of a pixel at the camera's reference point, in world units. */
	static double worldPerPixel(Camera cam, Component surface)
	{
		return cam.getSubjectSize() / Math.max(1, surface.getHeight());
	}
}
