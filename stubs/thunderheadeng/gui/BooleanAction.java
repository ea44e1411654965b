/* Stand-in for the thunderheadeng Swing toolkit: an on/off action. */
package thunderheadeng.gui;

import javax.swing.Icon;

/** An action that switches something on or off. */
public abstract class BooleanAction extends SelectableAction
{
	/** Key of the icon shown while the action is disabled. */
	public static final String DISABLED_ICON = "BooleanAction.disabledIcon";

	public BooleanAction(String name, boolean selected)
	{
		super(name, selected);
	}

	public BooleanAction(String name, boolean selected, Icon icon)
	{
		super(name, selected, icon);
	}

	public void setDisabledIcon(Icon icon)
	{
		putValue(DISABLED_ICON, icon);
	}
}
