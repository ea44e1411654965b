/* Stand-in for the thunderheadeng Swing toolkit: one of a group of exclusive actions. */
package thunderheadeng.gui;

/** An action of which only one of its {@link ActionGroup} is selected at a time. */
public abstract class MutuallyExclusiveAction extends SelectableAction
{
	ActionGroup d_group;

	public MutuallyExclusiveAction(String name, boolean selected)
	{
		super(name, selected);
	}

	/** Selecting deselects the others of the group; the selected one cannot be deselected itself. */
	@Override
	public void setSelected(boolean selected)
	{
		if (!selected && d_group != null && isSelected()) {
			putValue(SELECTED_KEY, false);
			putValue(SELECTED_KEY, true);
			return;
		}
		super.setSelected(selected);
		if (selected && d_group != null)
			d_group.selected(this);
	}
}
