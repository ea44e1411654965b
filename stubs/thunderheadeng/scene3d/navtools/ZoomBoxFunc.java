/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the zoom box navigation. */
package thunderheadeng.scene3d.navtools;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.View;

/**
 * Zoom box navigation: the rectangle dragged out is centred and zoomed to fill the view.
 */
public class ZoomBoxFunc extends AToolFunction<CursorTool>
{
	public static final Icon ICON = guiUtil.loadTeciIcon("zoombox16.png");

	private Point d_start;

	@Override
	public void mousePressed(CursorTool tool, MouseEvent e)
	{
		d_start = e.getPoint();
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e)
	{
		if (d_start == null)
			return;
		double w = Math.abs(e.getX() - d_start.x), h = Math.abs(e.getY() - d_start.y);
		View view = tool.getView();
		if (w > 2 && h > 2)
		{
			Camera cam = view.getCamera();
			// move the reference point to the box centre, at the depth of the reference
			double depth = view.worldToScreen(cam.getReference()).z;
			Point3d centre = view.screenToWorld(new Point3d((e.getX() + d_start.x) / 2.0, (e.getY() + d_start.y) / 2.0, depth));
			Vector3d move = new Vector3d();
			move.sub(centre, cam.getReference());
			cam.translateWorld(move, true);
			cam.zoom(Math.min(view.getSurface().getWidth() / w, view.getSurface().getHeight() / h));
			tool.repaintSurface();
		}
		d_start = null;
	}
}
