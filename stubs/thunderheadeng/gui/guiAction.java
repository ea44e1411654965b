/* Stand-in for the thunderheadeng Swing toolkit: the action base. */
package thunderheadeng.gui;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/** An action with a name, an optional icon and its accelerator keys. */
public abstract class guiAction extends javax.swing.AbstractAction
{
	public guiAction(String name)
	{
		super(name);
	}

	public guiAction(String name, Icon icon)
	{
		super(name, icon);
	}

	public String getName()
	{
		return (String) getValue(NAME);
	}

	public void setName(String name)
	{
		putValue(NAME, name);
	}

	public void setIcon(Icon icon)
	{
		putValue(SMALL_ICON, icon);
	}

	/** The keys that run this action (its accelerator), none if it has none. */
	public KeyStroke[] getAccelerators()
	{
		KeyStroke ks = (KeyStroke) getValue(ACCELERATOR_KEY);
		return ks == null ? new KeyStroke[0] : new KeyStroke[] { ks };
	}
}
