/* Stand-in for the thunderheadeng Swing toolkit: a small window that follows the mouse over a component. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/** Window shown next to the mouse while it moves over a component, once {@link #attach()} is called. */
public class HoverWindow extends javax.swing.JWindow
{
	private static final int OFFSET = 16;

	private final Component d_comp;
	private final MouseAdapter d_follow = new MouseAdapter() {
		@Override
		public void mouseMoved(MouseEvent e)
		{
			follow(e);
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			follow(e);
		}
	};

	public HoverWindow(Component comp)
	{
		super(comp == null ? null : SwingUtilities.getWindowAncestor(comp));
		d_comp = comp;
	}

	/** Starts following the mouse over the component. */
	public void attach()
	{
		if (d_comp == null)
			return;
		detach();
		d_comp.addMouseMotionListener(d_follow);
		Point p = d_comp.getMousePosition();
		if (p != null && d_comp.isShowing()) {
			SwingUtilities.convertPointToScreen(p, d_comp);
			setLocation(p.x + OFFSET, p.y + OFFSET);
		}
	}

	/** Stops following the mouse and hides the window. */
	public void detach()
	{
		if (d_comp != null)
			d_comp.removeMouseMotionListener(d_follow);
		setVisible(false);
	}

	private void follow(MouseEvent e)
	{
		Point p = e.getLocationOnScreen();
		setLocation(p.x + OFFSET, p.y + OFFSET);
	}
}
