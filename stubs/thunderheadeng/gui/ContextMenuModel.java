/* Stand-in for the thunderheadeng Swing toolkit: the source of a component's context menu. */
package thunderheadeng.gui;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/** Gives the context menu for a mouse event. */
public interface ContextMenuModel
{
	/** The menu to show for evt, or null for none. */
	JPopupMenu getContextMenu(MouseEvent evt);
}
