/* Stand-in for the thunderheadeng Swing toolkit: the status bar at the bottom of a view. */
package thunderheadeng.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/** Bar showing a {@link guiStatusMessage}, with a border around the message. */
public class guiStatusBar extends javax.swing.JPanel
{
	/** A border that only leaves a little space. */
	public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(2, 4, 2, 4);

	private Border d_labelBorder = BorderFactory.createLoweredBevelBorder();
	private guiStatusMessage d_msg;

	public guiStatusBar()
	{
		super(new BorderLayout());
	}

	public void setLabelBorder(Border border)
	{
		d_labelBorder = border;
		if (d_msg != null)
			d_msg.setBorder(border);
	}

	public void setStatusMessage(guiStatusMessage msg)
	{
		if (d_msg != null)
			remove(d_msg);
		d_msg = msg;
		msg.setBorder(d_labelBorder);
		add(msg, BorderLayout.CENTER);
		revalidate();
	}
}
