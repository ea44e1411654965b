/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the selection function. */
package thunderheadeng.scene3d.navtools;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point2d;

import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.TaskProgress;

/**
 * Selection: a click picks the objects under the mouse, a drag the objects in the rectangle it
 * spans; the selector is given them.
 */
public class SelectionFunc extends AToolFunction<CursorTool>
{
	/** Receives what a selection picked. */
	public interface ISelector
	{
		/** @param hits the objects under the mouse, nearest first */
		void selectSingle(MouseEvent e, List<Object> hits);

		void selectMultiple(MouseEvent e, Collection<Object> hits);
	}

	/** how far (in pixels) a click may lie from what it picks */
	private static final double PICK_TOLERANCE = 4.0;

	private final GeomPicker d_picker;
	private final ISelector d_selector;
	private Point d_start;

	public SelectionFunc(GeomPicker picker, ISelector selector)
	{
		d_picker = picker;
		d_selector = selector;
	}

	@Override
	public void mousePressed(CursorTool tool, MouseEvent e)
	{
		d_start = e.getPoint();
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e)
	{
		if (d_start != null && e.getPoint().distance(d_start) > 3)
			d_selector.selectMultiple(e, d_picker.pickBox(new Point2d(d_start.x, d_start.y), new Point2d(e.getX(), e.getY())));
		else
			select(tool, e);
		d_start = null;
		tool.repaintSurface();
	}

	/** Selects the objects under the mouse. */
	void select(CursorTool tool, MouseEvent e)
	{
		List<Object> objs = new ArrayList<>();
		for (IsectInfo hit : d_picker.pick(new TaskProgress(), GeomPicker.Mode.PICK, new Point2d(e.getX(), e.getY()), PICK_TOLERANCE))
			if (!objs.contains(hit.obj))
				objs.add(hit.obj);
		d_selector.selectSingle(e, objs);
	}
}
