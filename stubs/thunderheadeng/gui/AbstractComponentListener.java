/* Stand-in for the thunderheadeng Swing toolkit: a component listener that ignores everything by default. */
package thunderheadeng.gui;

import java.awt.event.ComponentEvent;

/** Component listener whose methods do nothing; subclasses override what they need. */
public abstract class AbstractComponentListener implements java.awt.event.ComponentListener
{
	@Override
	public void componentResized(ComponentEvent e)
	{
	}

	@Override
	public void componentMoved(ComponentEvent e)
	{
	}

	@Override
	public void componentShown(ComponentEvent e)
	{
	}

	@Override
	public void componentHidden(ComponentEvent e)
	{
	}
}
