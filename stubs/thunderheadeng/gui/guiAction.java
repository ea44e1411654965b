/* Stand-in for the thunderheadeng Swing toolkit: the action base. */
package thunderheadeng.gui;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/** An action with a name (and its mnemonic), an optional icon and its accelerator keys. */
public abstract class guiAction extends javax.swing.AbstractAction
{
	private final List<KeyStroke> d_moreKeys = new ArrayList<>();

	public guiAction(String name)
	{
		this(name, null);
	}

	/** An "&" before a letter of the name marks that letter as the mnemonic; the "&" is not shown. */
	public guiAction(String name, Icon icon)
	{
		super(name, icon);
		int i = name != null ? name.indexOf('&') : -1;
		if (i >= 0 && i + 1 < name.length() && Character.isLetterOrDigit(name.charAt(i + 1))) {
			putValue(NAME, name.substring(0, i) + name.substring(i + 1));
			putValue(MNEMONIC_KEY, KeyEvent.getExtendedKeyCodeForChar(name.charAt(i + 1)));
			putValue(DISPLAYED_MNEMONIC_INDEX_KEY, i);
		}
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

	/** Adds a key that runs this action; the first one becomes its accelerator (shown in menus). */
	public void addAccelerator(KeyStroke ks)
	{
		if (getValue(ACCELERATOR_KEY) == null)
			putValue(ACCELERATOR_KEY, ks);
		else
			d_moreKeys.add(ks);
	}

	/** The keys that run this action (its accelerator first), none if it has none. */
	public KeyStroke[] getAccelerators()
	{
		List<KeyStroke> keys = new ArrayList<>();
		KeyStroke ks = (KeyStroke) getValue(ACCELERATOR_KEY);
		if (ks != null)
			keys.add(ks);
		keys.addAll(d_moreKeys);
		return keys.toArray(new KeyStroke[0]);
	}
}
