/* Stand-in for the thunderheadeng Swing toolkit: the change channel of a guiPanel. */
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

/**
 * Change channel of a panel: the panel's fields touch it on every edit, and it marks the panel
 * modified and tells its observers.
 */
public class Comm extends Observable implements ActionListener, Observer
{
	private final guiPanel d_owner;

	public Comm(guiPanel owner)
	{
		d_owner = owner;
	}

	/** Marks the owner modified and notifies the observers with arg. */
	public void touch(Object arg)
	{
		if (d_owner != null)
			d_owner.markModified();
		setChanged();
		notifyObservers(arg);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		touch(e);
	}

	@Override
	public void update(Observable o, Object arg)
	{
		touch(arg);
	}
}
