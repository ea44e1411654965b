/* Stand-in for the thunderheadeng Swing toolkit: shows context menus on the popup trigger. */
package thunderheadeng.gui;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/** Mouse listener that shows the menu of a {@link ContextMenuModel} where the popup trigger happened. */
public class ContextMenuListener extends java.awt.event.MouseAdapter
{
	private final ContextMenuModel d_model;

	public ContextMenuListener(ContextMenuModel model)
	{
		d_model = model;
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		show(e);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		show(e);
	}

	private void show(MouseEvent e)
	{
		if (!e.isPopupTrigger())
			return;
		JPopupMenu menu = d_model.getContextMenu(e);
		if (menu != null)
			menu.show(e.getComponent(), e.getX(), e.getY());
	}
}
