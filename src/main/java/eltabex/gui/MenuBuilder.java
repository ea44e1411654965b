/*
 * Records menu entries in insertion order and then turns them into a JMenu or JPopupMenu. Each add
 * method stores one entry in a shared guiListBuilder: a label, an Action, a JMenuItem, or a whole
 * mutually exclusive group as a single List. Both build methods read the finalized list and pick a
 * menu call by the entry's type, adding a separator for each null entry.
 */
package eltabex.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import thunderheadeng.gui.SelectableAction;

/**
 * Collects strings, actions, menu items and groups of mutually exclusive
 * actions, and builds a menu or popup menu from them.
 */
public class MenuBuilder
{

	private final guiListBuilder<Object> d_listBuilder;

	public MenuBuilder()
	{
		d_listBuilder = new guiListBuilder<Object>();
	}

	public void add(String label)
	{
		d_listBuilder.add(label);
	}

	public void add(Action action)
	{
		// Null and disabled actions are dropped here, so they never reach a built menu.
		if (action != null && action.isEnabled())
		{
			d_listBuilder.add(action);
		}
	}

	public void add(JMenuItem menuItem)
	{
		d_listBuilder.add(menuItem);
	}

	public void addMutuallyExclusive(SelectableAction... actions)
	{
		// The whole group becomes one List entry, which the builders hand to addMEMenuItems as a
		// unit.
		d_listBuilder.add(Arrays.asList(actions));
	}

	public void addMutuallyExclusive(Collection<? extends SelectableAction> actions)
	{
		// Copying into an ArrayList turns the group into one List entry, so the build methods
		// treat it like the varargs form.
		d_listBuilder.add(new ArrayList<Object>(actions));
	}

	public void addSeparator()
	{
		d_listBuilder.addSeparator();
	}

	public JMenu buildMenu(String menuName)
	{
		JMenu menu = new JMenu(menuName);

		for (Object seg : d_listBuilder.finalizeList())
		{
			if (seg == null)
			{
				menu.addSeparator();
				continue;
			}
			else if (seg instanceof String)
			{
				menu.add((String) seg);
				continue;
			}
			else if (seg instanceof SelectableAction)
			{
				// This test comes before the plain Action branch, so selectable actions are added
				// through addSelectableMenuItem.
				PyroGuiUtil.addSelectableMenuItem(menu, (SelectableAction) seg);
				continue;
			}
			else if (seg instanceof Action)
			{
				menu.add((Action) seg);
				continue;
			}
			else if (seg instanceof JMenuItem)
			{
				menu.add((JMenuItem) seg);
				continue;
			}
			else if (seg instanceof List)
			{
				PyroGuiUtil.addMEMenuItems(menu, (List) seg);
			}
		}

		// An empty menu comes back as null, for example when only disabled actions were added, so
		// callers must handle null.
		return (menu.getComponentCount() == 0) ? null : menu;
	}

	public JPopupMenu buildPopupMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		for (Object seg : d_listBuilder.finalizeList())
		{
			if (seg == null)
			{
				menu.addSeparator();
			}
			else if (seg instanceof String)
			{
				menu.add((String) seg);
			}
			else if (seg instanceof SelectableAction)
			{
				PyroGuiUtil.addSelectableMenuItem(menu, (SelectableAction) seg);
			}
			else if (seg instanceof Action)
			{
				menu.add((Action) seg);
			}
			else if (seg instanceof JMenuItem)
			{
				menu.add((JMenuItem) seg);
			}
			else if (seg instanceof List)
			{
				PyroGuiUtil.addMEMenuItems(menu, (List) seg);
			}
		}
		// As in buildMenu, an empty popup comes back as null rather than as an empty menu.
		return (menu.getComponentCount() == 0) ? null : menu;
	}
}
