/* Stand-in for the thunderheadeng Swing toolkit: a group of mutually exclusive actions. */
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.List;

/** Keeps at most one of its actions selected. */
public class ActionGroup
{
	private final List<MutuallyExclusiveAction> d_actions = new ArrayList<>();

	public void add(MutuallyExclusiveAction action)
	{
		d_actions.add(action);
		action.d_group = this;
		if (action.isSelected())
			selected(action);
	}

	void selected(MutuallyExclusiveAction action)
	{
		for (MutuallyExclusiveAction a : d_actions)
			if (a != action && a.isSelected()) {
				ActionGroup g = a.d_group;
				a.d_group = null;
				a.setSelected(false);
				a.d_group = g;
			}
	}
}
