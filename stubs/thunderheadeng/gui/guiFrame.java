/* Stand-in for the thunderheadeng Swing toolkit: a top-level window of the application. */
package thunderheadeng.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** A frame that closes through {@link #close()} (which subclasses may veto) and can show a wait cursor. */
public class guiFrame extends javax.swing.JFrame
{
	private int d_waitCount;

	public guiFrame(String title)
	{
		super(title);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e)
			{
				close();
			}
		});
	}

	/** Closes the frame; @return true (subclasses return false to stay open) */
	public boolean close()
	{
		dispose();
		return true;
	}

	/** Centres the frame over its owner, or on the screen when it has none. */
	public void center()
	{
		setLocationRelativeTo(getOwner());
	}

	public void beginWaitCursor()
	{
		if (d_waitCount++ == 0)
			guiUtil.setWaitCursor(this, true);
	}

	public void endWaitCursor()
	{
		if (d_waitCount > 0 && --d_waitCount == 0)
			guiUtil.setWaitCursor(this, false);
	}
}
