/* Stand-in for the thunderheadeng Swing toolkit: an action with a selected state. */
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * Action with a selected state, shown through {@link javax.swing.Action#SELECTED_KEY} so that toggle
 * buttons and check box menu items made from it follow it. Clicking such a button sets the state;
 * every change of the state runs {@link #stateChanged()}. The state is kept apart from the key,
 * since a check or radio menu item stores its new state in the key before the action runs.
 */
public abstract class SelectableAction extends guiAction implements ItemListener
{
	private boolean d_selected;

	public SelectableAction(String name, boolean selected)
	{
		super(name);
		putValue(SELECTED_KEY, d_selected = selected);
	}

	public SelectableAction(String name, boolean selected, Icon icon)
	{
		super(name, icon);
		putValue(SELECTED_KEY, d_selected = selected);
	}

	public boolean isSelected()
	{
		return d_selected;
	}

	public void setSelected(boolean selected)
	{
		boolean changed = selected != d_selected;
		d_selected = selected;
		putValue(SELECTED_KEY, selected);
		if (changed)
			stateChanged();
	}

	/** Called after each change of the selected state. */
	protected void stateChanged()
	{
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() instanceof AbstractButton)
			setSelected(((AbstractButton) e.getSource()).isSelected());
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		setSelected(e.getStateChange() == ItemEvent.SELECTED);
	}
}
