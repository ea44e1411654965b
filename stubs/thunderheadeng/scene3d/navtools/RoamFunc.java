/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the roam navigation. */
package thunderheadeng.scene3d.navtools;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.nativebuffered.Camera;

/**
 * Roam navigation: dragging up and down walks the camera forward and back, left and right turns
 * it about the vertical; the walking speed follows the size of the model. Clicks select.
 */
public class RoamFunc extends AToolFunction<CursorTool>
{
	public static final Icon ICON = guiUtil.loadTeciIcon("roam16.png");

	private final SelectionFunc d_selection;
	private double d_step = 0.05;
	private Point d_last;
	private boolean d_dragged;

	public RoamFunc(SelectionFunc selection)
	{
		d_selection = selection;
	}

	/** Sets the model bounds that the walking speed follows. */
	public void setModelBounds(AABox bounds)
	{
		if (bounds.isValid())
			d_step = Math.max(1e-3, bounds.getMin().distance(bounds.getMax()) / 500);
	}

	@Override
	public void mousePressed(CursorTool tool, MouseEvent e)
	{
		d_last = e.getPoint();
		d_dragged = false;
	}

	@Override
	public void mouseDragged(CursorTool tool, MouseEvent e)
	{
		if (d_last == null)
			d_last = e.getPoint();
		d_dragged = true;
		Camera cam = tool.getView().getCamera();
		cam.translateEye(0, 0, (e.getY() - d_last.y) * d_step, true);
		cam.rotate(-(e.getX() - d_last.x) * 0.3, 0, 0, 1);
		d_last = e.getPoint();
		tool.repaintSurface();
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e)
	{
		if (!d_dragged)
			d_selection.select(tool, e);
		d_last = null;
	}
}
