/* Stand-in for the thunderheadeng Swing toolkit: a mouse/keyboard tool run by a ToolManager. */
package thunderheadeng.gui.tool;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * A tool that gets the mouse and key events of the component its {@link ToolManager} is attached
 * to while it is the current tool. Every method does nothing here; tools override what they use.
 */
public abstract class Tool
{
	Component d_component;

	/** The component the tool gets events from, or null before it is added to a manager. */
	public Component getAttachedComponent()
	{
		return d_component;
	}

	/** Called when the tool becomes the current tool. */
	public void activate()
	{
	}

	/** Called when the tool stops being the current tool. */
	public void deactivate()
	{
	}

	/** Completes what the tool is doing. */
	public void finish()
	{
	}

	/** Abandons what the tool is doing. */
	public void cancel()
	{
	}

	public void keyPressed(KeyEvent e)
	{
	}

	public void keyReleased(KeyEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public void mouseDragged(MouseEvent e)
	{
	}

	public void mouseMoved(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mouseWheelMoved(MouseWheelEvent e)
	{
	}
}
