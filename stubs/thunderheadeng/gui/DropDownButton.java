/* Stand-in for the thunderheadeng Swing toolkit: a button that chooses among several actions. */
package thunderheadeng.gui;

import java.util.List;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Button showing one of several actions; a click opens a menu of all of them, and the chosen one
 * runs and becomes the one shown.
 */
public class DropDownButton extends javax.swing.JButton
{
	public DropDownButton(List<? extends Action> actions)
	{
		JPopupMenu menu = new JPopupMenu();
		for (Action a : actions) {
			JMenuItem item = new JMenuItem(a);
			item.addActionListener(e -> show(a));
			menu.add(item);
		}
		if (!actions.isEmpty())
			show(actions.get(0));
		addActionListener(e -> menu.show(this, 0, getHeight()));
		setFocusable(false);
	}

	private void show(Action a)
	{
		javax.swing.Icon icon = (javax.swing.Icon) a.getValue(Action.SMALL_ICON);
		setIcon(icon);
		setText(icon == null ? (String) a.getValue(Action.NAME) : null);
		setToolTipText((String) a.getValue(Action.NAME));
	}
}
