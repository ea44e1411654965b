/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a function choosing among functions. */
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.LinkedHashSet;
import java.util.Set;

import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/**
 * Combines a manipulation function with a selection function and two navigation functions. Every
 * press goes first to the manipulation; when it takes the gesture (the tool consumes events), the
 * gesture stays with it. Otherwise the left button selects, the right button drags the first
 * navigation and the middle button the second; a right click that does not drag goes to the
 * selection too (which opens the context menu of what is under the mouse).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MultiFunc extends AToolFunction<CursorTool>
{
	private final IToolFunction d_manip, d_select, d_rightNav, d_middleNav;
	private final Set<IToolFunction> d_all = new LinkedHashSet<>();
	private IToolFunction d_active;
	private Point d_press;

	public MultiFunc(IToolFunction manip, IToolFunction select, IToolFunction rightNav, IToolFunction middleNav)
	{
		d_manip = manip;
		d_select = select;
		d_rightNav = rightNav;
		d_middleNav = middleNav;
		d_all.add(manip);
		d_all.add(select);
		d_all.add(rightNav);
		d_all.add(middleNav);
	}

	/** @return the function the current gesture belongs to, else the manipulation */
	public IToolFunction getActiveFunc(CursorTool tool)
	{
		return d_active != null ? d_active : d_manip;
	}

	@Override
	public void mousePressed(CursorTool tool, MouseEvent e)
	{
		d_manip.mousePressed(tool, e);
		if (tool.isConsumingEvents())
			d_active = d_manip;
		else
		{
			d_active = e.getButton() == MouseEvent.BUTTON1 ? d_select : e.getButton() == MouseEvent.BUTTON3 ? d_rightNav : d_middleNav;
			d_active.mousePressed(tool, e);
			d_press = e.getPoint();
		}
	}

	@Override
	public void mouseDragged(CursorTool tool, MouseEvent e)
	{
		if (d_active != null)
			d_active.mouseDragged(tool, e);
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e)
	{
		if (d_active != null)
			d_active.mouseReleased(tool, e);
		if (d_active == d_rightNav && d_rightNav != d_select && e.getPoint().distance(d_press) <= 3)
		{
			d_select.mousePressed(tool, e);
			d_select.mouseReleased(tool, e);
		}
		d_active = null;
	}

	@Override
	public void mouseMoved(CursorTool tool, MouseEvent e)
	{
		d_manip.mouseMoved(tool, e);
		if (d_select != d_manip)
			d_select.mouseMoved(tool, e);
	}

	@Override
	public Cursor getCursor(CursorTool tool)
	{
		return getActiveFunc(tool).getCursor(tool);
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool)
	{
		return getActiveFunc(tool).getSnapInfo(tool);
	}

	@Override
	public ISnapConstraint getSnapConstraint(CursorTool tool)
	{
		return getActiveFunc(tool).getSnapConstraint(tool);
	}

	@Override
	public ISnapConstraint getDefaultConstraint(CursorTool tool)
	{
		return getActiveFunc(tool).getDefaultConstraint(tool);
	}

	@Override
	public String getStatusMessage(CursorTool tool)
	{
		return getActiveFunc(tool).getStatusMessage(tool);
	}

	@Override
	public void activate(CursorTool tool)
	{
		for (IToolFunction f : d_all)
			f.activate(tool);
	}

	@Override
	public void deactivate(CursorTool tool)
	{
		for (IToolFunction f : d_all)
			f.deactivate(tool);
		d_active = null;
	}

	@Override
	public void cancel(CursorTool tool)
	{
		for (IToolFunction f : d_all)
			f.cancel(tool);
		d_active = null;
	}

	@Override
	public void keyPressed(CursorTool tool, KeyEvent e)
	{
		for (IToolFunction f : d_all)
			f.keyPressed(tool, e);
	}

	@Override
	public void keyReleased(CursorTool tool, KeyEvent e)
	{
		for (IToolFunction f : d_all)
			f.keyReleased(tool, e);
	}
}
