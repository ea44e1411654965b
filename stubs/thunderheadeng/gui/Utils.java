/* Stand-in for the thunderheadeng Swing toolkit: component helpers. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/** Small helpers for components. */
public final class Utils
{
	private Utils()
	{
	}

	/** Makes the tool bar's buttons not take the keyboard focus when clicked. */
	public static void noToolBarFocus(JToolBar toolbar)
	{
		toolbar.setFocusable(false);
		for (Component c : toolbar.getComponents())
			c.setFocusable(false);
	}

	/** The window that holds c (c itself if it is one), or null. */
	public static Window findParentWindow(Component c)
	{
		return c == null || c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
	}
}
