/* Stand-in for the thunderheadeng Swing toolkit: the tools of a component and the current one. */
package thunderheadeng.gui.tool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * Keeps the tools of a component, each with an action and a tool bar button that make it current,
 * and hands the component's mouse and key events to the current tool. A temporary tool is left for
 * the root tool (the last non-temporary tool made current) when it is cancelled.
 */
public class ToolManager implements IDeviceManager
{
	/** Hears before the current tool changes. */
	public interface ToolChangeListener
	{
		void toolWillChanged(Tool oldTool, Tool newTool);
	}

	/** What the manager knows of a tool. */
	public static class ToolProps
	{
		public final String name;
		public final String desc;
		public final Icon icon;
		public final boolean temporary;
		/** the caller's own data about the tool */
		public final Object meta;

		ToolProps(String name, String desc, Icon icon, boolean temporary, Object meta)
		{
			this.name = name;
			this.desc = desc;
			this.icon = icon;
			this.temporary = temporary;
			this.meta = meta;
		}
	}

	private final Component d_comp;
	private final Map<Tool, ToolProps> d_props = new LinkedHashMap<>();
	private final Map<Tool, Action> d_actions = new LinkedHashMap<>();
	private final Map<Tool, JToggleButton> d_buttons = new LinkedHashMap<>();
	private final ButtonGroup d_group = new ButtonGroup();
	private final List<ToolChangeListener> d_listeners = new ArrayList<>();
	private Tool d_current;
	private Tool d_root;

	public ToolManager(Component comp)
	{
		d_comp = comp;
		Forwarder f = new Forwarder();
		comp.addMouseListener(f);
		comp.addMouseMotionListener(f);
		comp.addMouseWheelListener(f);
		comp.addKeyListener(f);
	}

	/** Adds a root tool. */
	public void addTool(Tool tool, String name, String desc, Icon icon)
	{
		addTool(tool, name, desc, icon, false, null);
	}

	/**
	 * Adds a tool.
	 *
	 * @param temporary whether cancelling the tool returns to the root tool
	 * @param meta the caller's data, given back in {@link #getProps}
	 */
	public void addTool(Tool tool, String name, String desc, Icon icon, boolean temporary, Object meta)
	{
		tool.d_component = d_comp;
		d_props.put(tool, new ToolProps(name, desc, icon, temporary, meta));
		Action a = new AbstractAction(name, icon) {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setCurrentTool(tool);
			}
		};
		a.putValue(Action.SHORT_DESCRIPTION, desc);
		d_actions.put(tool, a);
		JToggleButton b = new JToggleButton(a);
		if (icon != null)
			b.setHideActionText(true);
		b.setFocusable(false);
		d_group.add(b);
		d_buttons.put(tool, b);
	}

	public Collection<Tool> getTools()
	{
		return new ArrayList<>(d_props.keySet());
	}

	public ToolProps getProps(Tool tool)
	{
		return d_props.get(tool);
	}

	/** The action that makes tool current. */
	public Action getToolAction(Tool tool)
	{
		return d_actions.get(tool);
	}

	/** The tool bar button that makes tool current and shows whether it is. */
	public JToggleButton getToolbarButton(Tool tool)
	{
		return d_buttons.get(tool);
	}

	public Tool getCurrentTool()
	{
		return d_current;
	}

	/** The last non-temporary tool made current. */
	public Tool getRootTool()
	{
		return d_root;
	}

	/**
	 * Deactivates the current tool and activates tool; listeners hear in between, when tool is
	 * already the current tool but not yet active.
	 */
	public void setCurrentTool(Tool tool)
	{
		if (tool == d_current)
			return;
		Tool old = d_current;
		if (old != null)
			old.deactivate();
		d_current = tool;
		for (ToolChangeListener l : new ArrayList<>(d_listeners))
			l.toolWillChanged(old, tool);
		ToolProps p = tool == null ? null : d_props.get(tool);
		if (tool != null && (p == null || !p.temporary))
			d_root = tool;
		JToggleButton b = tool == null ? null : d_buttons.get(tool);
		if (b != null)
			b.setSelected(true);
		else
			d_group.clearSelection();
		if (tool != null)
			tool.activate();
	}

	/** Cancels the current tool; a temporary one is then left for the root tool. */
	public void cancelCurrentTool()
	{
		if (d_current == null)
			return;
		d_current.cancel();
		ToolProps p = d_props.get(d_current);
		if (p != null && p.temporary && d_root != null)
			setCurrentTool(d_root);
	}

	public void addToolChangeListener(ToolChangeListener l)
	{
		d_listeners.add(l);
	}

	/** The source of the events the tools get. */
	public IDeviceManager getDevices()
	{
		return this;
	}

	private class Forwarder implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener
	{
		public void mouseClicked(MouseEvent e) { }
		public void mousePressed(MouseEvent e) { if (d_current != null) d_current.mousePressed(e); }
		public void mouseReleased(MouseEvent e) { if (d_current != null) d_current.mouseReleased(e); }
		public void mouseEntered(MouseEvent e) { if (d_current != null) d_current.mouseEntered(e); }
		public void mouseExited(MouseEvent e) { if (d_current != null) d_current.mouseExited(e); }
		public void mouseDragged(MouseEvent e) { if (d_current != null) d_current.mouseDragged(e); }
		public void mouseMoved(MouseEvent e) { if (d_current != null) d_current.mouseMoved(e); }
		public void mouseWheelMoved(MouseWheelEvent e) { if (d_current != null) d_current.mouseWheelMoved(e); }
		public void keyTyped(KeyEvent e) { }
		public void keyPressed(KeyEvent e) { if (d_current != null) d_current.keyPressed(e); }
		public void keyReleased(KeyEvent e) { if (d_current != null) d_current.keyReleased(e); }
	}
}
