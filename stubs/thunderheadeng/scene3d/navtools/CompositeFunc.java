/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a function combining functions. */
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Hands each kind of mouse event to the function bound to it. The kinds are numbered:
 * 0 left drag, 1 middle drag, 2 left click, 3 middle click, 4 right drag, 5 right click, 7 keys,
 * 8 mouse moves. A click is a press and release with no drag between them.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CompositeFunc extends AToolFunction<CursorTool>
{
	public static final int LEFT_DRAG = 0, MIDDLE_DRAG = 1, LEFT_CLICK = 2, MIDDLE_CLICK = 3, RIGHT_DRAG = 4, RIGHT_CLICK = 5, KEYS = 7, MOVE = 8;

	private final IToolFunction[] d_funcs = new IToolFunction[9];
	private final Set<IToolFunction> d_all = new LinkedHashSet<>();
	private MouseEvent d_press;
	private boolean d_dragged;

	/** Binds the events of the given kinds to func. */
	public void setToolEvents(IToolFunction func, int[] events)
	{
		for (int ev : events)
			d_funcs[ev] = func;
		d_all.add(func);
	}

	private IToolFunction drag(int button)
	{
		return d_funcs[button == MouseEvent.BUTTON1 ? LEFT_DRAG : button == MouseEvent.BUTTON3 ? RIGHT_DRAG : MIDDLE_DRAG];
	}

	private IToolFunction click(int button)
	{
		return d_funcs[button == MouseEvent.BUTTON1 ? LEFT_CLICK : button == MouseEvent.BUTTON3 ? RIGHT_CLICK : MIDDLE_CLICK];
	}

	@Override
	public void mousePressed(CursorTool tool, MouseEvent e)
	{
		d_press = e;
		d_dragged = false;
		IToolFunction f = drag(e.getButton());
		if (f != null)
			f.mousePressed(tool, e);
	}

	@Override
	public void mouseDragged(CursorTool tool, MouseEvent e)
	{
		d_dragged = true;
		IToolFunction f = d_press != null ? drag(d_press.getButton()) : null;
		if (f != null)
			f.mouseDragged(tool, e);
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e)
	{
		IToolFunction f = drag(e.getButton());
		if (f != null)
			f.mouseReleased(tool, e);
		IToolFunction c = click(e.getButton());
		if (!d_dragged && c != null && d_press != null)
		{
			c.mousePressed(tool, d_press);
			c.mouseReleased(tool, e);
		}
		d_press = null;
	}

	@Override
	public void mouseMoved(CursorTool tool, MouseEvent e)
	{
		if (d_funcs[MOVE] != null)
			d_funcs[MOVE].mouseMoved(tool, e);
	}

	@Override
	public Cursor getCursor(CursorTool tool)
	{
		IToolFunction f = d_press != null ? drag(d_press.getButton()) : null;
		return f != null ? f.getCursor(tool) : null;
	}

	@Override
	public boolean isDrawable(CursorTool tool)
	{
		return false;
	}

	@Override
	public void keyPressed(CursorTool tool, KeyEvent e)
	{
		if (d_funcs[KEYS] != null)
			d_funcs[KEYS].keyPressed(tool, e);
	}

	@Override
	public void keyReleased(CursorTool tool, KeyEvent e)
	{
		if (d_funcs[KEYS] != null)
			d_funcs[KEYS].keyReleased(tool, e);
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
	}

	@Override
	public void cancel(CursorTool tool)
	{
		for (IToolFunction f : d_all)
			f.cancel(tool);
		d_press = null;
	}
}
